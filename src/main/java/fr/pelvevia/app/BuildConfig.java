package fr.pelvevia.app;

/**
 * Réglages de l'application.
 */
public final class BuildConfig {

    // Adresse de l'API client.
    public static final String API = "https://service.example/api/client";

    // Adresse de l'espace client.
    public static final String ESPACE = "https://site.example/espace/";

    // Identifiant Google « pour le web » (client OAuth de type Application web).
    public static final String GOOGLE_CLIENT_WEB = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    // Compteur de version
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "2.0";
    public static final String APPLICATION_ID = "fr.pelvevia.app";
    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;
}
