/*
 * Holds fixed button labels as composable lambdas with a RowScope receiver, so they fit a Button's
 * content slot. Because they are values built once, callers reuse the same lambda instance rather
 * than creating a new one on each recomposition.
 */
package fr.pelvevia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Button contents used by the screens of MainActivity.
internal object ComposableSingletons {
    /**
     * This is the only label that sets no color, so it takes the content color of the enclosing
     * button.
     */
    internal val connexionCourriel: @Composable RowScope.() -> Unit = {
        Text("Se connecter avec mon e-mail", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }

    internal val inscription: @Composable RowScope.() -> Unit = {
        Text("Pas encore de compte ? Créer mon compte", color = Orange, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    internal val retour: @Composable RowScope.() -> Unit = {
        Text("← Retour", color = Gris)
    }

    internal val mdpOublie: @Composable RowScope.() -> Unit = {
        Text("Mot de passe oublié ?", color = Gris)
    }

    /**
     * This label and the one below share the smaller 13 sp orange style, unlike the grey
     * navigation labels above.
     */
    internal val conditions: @Composable RowScope.() -> Unit = {
        Text("Conditions", color = Orange, fontSize = 13.sp)
    }

    internal val confidentialite: @Composable RowScope.() -> Unit = {
        Text("Confidentialité", color = Orange, fontSize = 13.sp)
    }
}
