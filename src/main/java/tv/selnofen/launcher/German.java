/*
 * Translates the launcher's English UI strings into German by exact lookup. The switch maps each
 * known English string, whether a fragment or a full sentence, to its German form. Strings that
 * embed runtime values fall to the default branch, which rewrites known prefixes and suffixes
 * around the variable part and leaves that part untouched. Anything unmatched comes back as given,
 * so untranslated text still shows in English.
 */
package tv.selnofen.launcher;

/** German translations of the launcher's English UI text. */
final class German {
    /**
     * The private constructor blocks instantiation from other classes; all the behaviour is in the
     * static text method.
     */
    private German() {}

    /**
     * Lookup is case- and whitespace-sensitive, so the argument must be exactly the English
     * string. Switching on a String calls its hashCode, so a null argument throws
     * NullPointerException rather than returning null.
     */
    static String text(String text) {
        // Case labels of a string switch must be distinct at compile time, so each English key
        // appears once. Near-duplicates that differ in case or surrounding spaces are separate
        // keys.
        switch (text) {
            case "Inputs": return "Eing\u00e4nge";
            // The leading comma and space are part of the key and are kept in the German, so text
            // joined from such fragments keeps the same spacing.
            case ", position ": return ", Position ";
            case "the screensaver": return "den Bildschirmschoner";
            // The \n line break and the trailing ellipsis character are part of the key, so the
            // German keeps both to match the layout of the English.
            case "SelnofenTV Launcher's home screen ran into a problem.\nGoing back to the TV's original home screen\u2026": return "Der Startbildschirm von SelnofenTV Launcher hatte ein Problem.\nZur\u00fcck zum urspr\u00fcnglichen Startbildschirm\u2026";
            case "No city with that name.": return "Keine Stadt mit diesem Namen.";
            case "Search": return "Suchen";
            case "Series": return "Serie";
            case "Restoring the original home screen\u2026": return "Der urspr\u00fcngliche Startbildschirm wird wiederhergestellt\u2026";
            case "Netflix button": return "Netflix-Taste";
            // Two keys exist for sunrise, with and without a leading space (see the entry further
            // down); both must be present for either spelling to translate.
            case "Sunrise ": return "Sonnenaufgang ";
            case "Couldn't search now: ": return "Suche gerade nicht m\u00f6glich: ";
            case "None yet.": return "Noch keine.";
            case "on the shelf, place ": return "in der Leiste, Platz ";
            case "Language": return "Sprache";
            case "Disney and Globoplay: the TV itself controls those buttons.": return "Disney und Globoplay: Diese Tasten steuert der Fernseher selbst.";
            case "Home Screen, ": return "Startbildschirm, ";
            case "Type the city's name": return "Namen der Stadt eingeben";
            case "NOTICES": return "HINWEISE";
            // Arrow and middle-dot characters are written as Unicode escapes; the key must match
            // them exactly, including every space between them.
            case "\u2190 \u2192 to move \u00b7 OK to drop \u00b7 Back to cancel": return "\u2190 \u2192 verschieben \u00b7 OK ablegen \u00b7 Zur\u00fcck abbrechen";
            case "Weather widget": return "Wetter-Widget";
            case "Catalog Layout": return "Kataloglayout";
            case "Weather": return "Wetter";
            case "Android didn't accept the new home screen": return "Android hat den neuen Startbildschirm nicht angenommen";
            case "Couldn't go back to the original: ": return "Zur\u00fcck zum Original ging nicht: ";
            case "Moving ": return "Verschiebe ";
            case "Couldn't turn on SelnofenTV Launcher: ": return "SelnofenTV Launcher lie\u00df sich nicht einschalten: ";
            case "Measuring the original home screen\u2026": return "Der urspr\u00fcngliche Startbildschirm wird gemessen\u2026";
            // Ends in a space, so it is a fragment followed by other text; the German ends in a
            // colon plus space instead, which reads as a lead-in to whatever follows.
            case "The TV update turned back on ": return "Das TV-Update hat wieder eingeschaltet: ";
            case "No TMDB key: see the README (config.properties).": return "Kein TMDB-Schl\u00fcssel: siehe README (config.properties).";
            case "Switching takes a few seconds; the screen blinks while it measures.": return "Der Wechsel dauert ein paar Sekunden; beim Messen flackert der Bildschirm.";
            case "Turning apps back on (": return "Apps werden wieder eingeschaltet (";
            case "Measuring SelnofenTV Launcher\u2026": return "SelnofenTV Launcher wird gemessen\u2026";
            case ". High ": return ". H\u00f6chstwert ";
            case ". In use": return ". Aktiv";
            case "Connecting\u2026": return "Verbindung wird hergestellt\u2026";
            case "This product uses the TMDB API but is not endorsed or certified by TMDB.": return "Nutzt die TMDB-API, ohne Billigung oder Zertifizierung durch TMDB.";
            case ", selected": return ", ausgew\u00e4hlt";
            case "Landscape": return "Querformat";
            case "TV Settings": return "TV-Einstellungen";
            case "Quotes widget": return "Kurs-Widget";
            case " Next hours: ": return " N\u00e4chste Stunden: ";
            case "RECOMMENDATIONS": return "EMPFEHLUNGEN";
            case "No weather data right now.": return "Gerade keine Wetterdaten.";
            case "Age Rating": return "Altersfreigabe";
            case "Automatic": return "Automatisch";
            case "Nothing": return "Nichts";
            case "Remote Buttons": return "Fernbedienungstasten";
            case "Screensaver, preview": return "Bildschirmschoner, Vorschau";
            case "Original mode: the factory home screen, screensaver and apps are back.": return "Originalmodus: Startbildschirm, Bildschirmschoner und Apps ab Werk sind zur\u00fcck.";
            case "OK picks, Back cancels.": return "OK w\u00e4hlt aus, Zur\u00fcck bricht ab.";
            // Starts lowercase and carries no lead-in, so it reads as the continuation of a
            // sentence; the German keeps the lowercase start.
            case "the TV's first setup saved the Wi-Fi, and turning it off would erase those networks. In Settings \u2192 Network & Internet, forget the network and connect again (networks out of range don't show there: Claude Code can remove them from your computer), then try once more.": return "die Ersteinrichtung des Fernsehers hat das WLAN gespeichert, und sie auszuschalten w\u00fcrde diese Netzwerke l\u00f6schen. Unter Einstellungen \u2192 Netzwerk und Internet das Netzwerk entfernen und neu verbinden (Netzwerke au\u00dfer Reichweite erscheinen dort nicht: Claude Code entfernt sie vom Computer aus), dann noch einmal versuchen.";
            case "COMPARISON": return "VERGLEICH";
            case "Turning the apps back on\u2026": return "Die Apps werden wieder eingeschaltet\u2026";
            case "Turning off apps (": return "Apps werden ausgeschaltet (";
            case " Sunset ": return " Sonnenuntergang ";
            case "Sunset ": return "Sonnenuntergang ";
            case "Your TV's home screen and screensaver": return "Startbildschirm und Bildschirmschoner des Fernsehers";
            case "Prime Video button": return "Prime-Video-Taste";
            case "Starting\u2026": return "Wird gestartet\u2026";
            case "Accept \u201cAllow USB debugging?\u201d on the TV (tick \u201cAlways allow\u201d).": return "Am Fernseher \u201eUSB-Debugging zulassen?\u201c best\u00e4tigen (\u201eImmer zulassen\u201c ankreuzen).";
            case "Couldn't check SelnofenTV Launcher: ": return "SelnofenTV Launcher lie\u00df sich nicht pr\u00fcfen: ";
            case "YouTube button": return "YouTube-Taste";
            case "Shortcuts": return "Verkn\u00fcpfungen";
            case "On": return "An";
            case "Off": return "Aus";
            case "now": return "jetzt";
            case " of ": return " von ";
            case "Back": return "Zur\u00fcck";
            case "City": return "Stadt";
            case "Dark": return "Dunkel";
            // The whole strings " of 2" and " of 3" have their own entries besides " of ", because
            // lookup matches the entire string and never a part of it.
            case " of 2": return " von 2";
            case " of 3": return " von 3";
            case "Light": return "Hell";
            case "Media": return "Medien";
            case "Not installed": return "Nicht installiert";
            case "Shelf": return "Leiste";
            case "Theme": return "Design";
            case "votes": return "Stimmen";
            case "Couldn't open ": return "Konnte nicht \u00f6ffnen: ";
            case "The TV was updated; SelnofenTV Launcher is still on.": return "Der Fernseher wurde aktualisiert; SelnofenTV Launcher ist weiter aktiv.";
            case "Error: ": return "Fehler: ";
            case "Show results": return "Ergebnisse anzeigen";
            case "Home Settings": return "Start-Einstellungen";
            case "Discover": return "Entdecken";
            case "Home Screen": return "Startbildschirm";
            case "HDMI Inputs": return "HDMI-Eing\u00e4nge";
            case "My Services": return "Meine Dienste";
            case "On the TV: tick \u201cAlways allow\u201d and press OK.": return "Am Fernseher: \u201eImmer zulassen\u201c ankreuzen und OK dr\u00fccken.";
            case "Switching the home screen and screensaver\u2026": return "Startbildschirm und Bildschirmschoner werden gewechselt\u2026";
            case " Sunrise ": return " Sonnenaufgang ";
            case "These are the TCL remote's buttons: on this TV, the buttons work as they always did.": return "Das sind die Tasten der TCL-Fernbedienung: Auf diesem Fernseher funktionieren sie wie immer.";
            case "YouTube, Prime Video and Google Play: the TV itself controls those buttons.": return "YouTube, Prime Video und Google Play: Diese Tasten steuert der Fernseher selbst.";
            // This key and the lowercase one two entries below differ only in the first letter;
            // because matching is case-sensitive, each needs its own translation.
            case "No ads, with the new screensaver": return "Ohne Werbung, mit dem neuen Bildschirmschoner";
            case "prices from ": return "Kurse von ";
            case "no ads, with the new screensaver": return "ohne Werbung, mit dem neuen Bildschirmschoner";
            case "Home button": return "Home-Taste";
            case "Turned off what was missing: ": return "Ausgeschaltet, was noch fehlte: ";
            case "Fetching titles\u2026": return "Titel werden geladen\u2026";
            case "For You": return "F\u00fcr dich";
            case "See more": return "Mehr anzeigen";
            case "The TV's factory home screen": return "Der Startbildschirm ab Werk";
            case "Home screen memory": return "Speicher des Startbildschirms";
            case "TCL Channel button": return "TCL-Channel-Taste";
            case "Posters": return "Poster";
            case "the original home screen": return "den urspr\u00fcnglichen Startbildschirm";
            case "Searching\u2026": return "Suche\u2026";
            case ", low ": return ", Tiefstwert ";
            case ", tab ": return ", Tab ";
            case "Ratings & Reviews": return "Bewertungen & Rezensionen";
            case "Couldn't load results.": return "Ergebnisse konnten nicht geladen werden.";
            case "Preview": return "Ansehen";
            case "24h change": return "\u00c4nderung in 24 h";
            case "Original": return "Original";
            case "Free memory": return "Freier Speicher";
            case "OK or the arrows change the value.": return "OK oder die Pfeiltasten \u00e4ndern den Wert.";
            case "Settings": return "Einstellungen";
            case "the TV's factory home screen": return "der Startbildschirm ab Werk";
            case "Screensaver": return "Bildschirmschoner";
            case "not on the shelf": return "nicht in der Leiste";
            case "Original mode, but I couldn't turn back on: ": return "Originalmodus, aber das lie\u00df sich nicht wieder einschalten: ";
            case "All Apps": return "Alle Apps";
            case "Live TV": return "Live-TV";
            case "the home screen": return "den Startbildschirm";
            case "Temperature": return "Temperatur";
            case "Cancel": return "Abbrechen";
            // The crash count is fixed inside the key, so only this exact sentence with the number
            // 3 is translated.
            case "SelnofenTV Launcher's home screen crashed 3 times in a row; I switched back to the original one.": return "Der Startbildschirm von SelnofenTV Launcher ist 3-mal hintereinander abgest\u00fcrzt; der urspr\u00fcngliche ist wieder aktiv.";
            case "Crypto": return "Krypto";
            case "Dollar": return "Dollar";
            case "Genres": return "Genres";

            // Reached for any string no case matches, including dynamic texts such as "On · …"
            // that only start like the "On" key above.
            default:
                // Strings built at runtime: translate the fixed parts around the variable ones.
                if (text.startsWith("SelnofenTV Launcher is on: new home screen and screensaver, ")) {
                    // Example: "SelnofenTV Launcher is on: new home screen and screensaver, 12 apps
                    // turned off." becomes "SelnofenTV Launcher ist an: neuer Startbildschirm und
                    // Bildschirmschoner, 12 Apps ausgeschaltet."
                    return "SelnofenTV Launcher ist an: neuer Startbildschirm und Bildschirmschoner, "
                            + text.substring("SelnofenTV Launcher is on: new home screen and screensaver, ".length())
                            .replace(" apps turned off.", " Apps ausgeschaltet.");
                }
                // The prefix "On · " is five characters (O, n, space, middle dot, space), so
                // substring(5) keeps the rest. For example, "On · 40 titles from the TV's apps, 3
                // new ones every hour." becomes "An · 40 Titel aus den Apps des Fernsehers, 3 neue
                // pro Stunde."; if the tail differs, it stays in English after "An · ".
                if (text.startsWith("On \u00b7 ")) {
                    return "An \u00b7 " + text.substring(5)
                            .replace(" titles from the TV's apps, 3 new ones every hour.",
                                    " Titel aus den Apps des Fernsehers, 3 neue pro Stunde.");
                }
                // Example: "OK adds or removes (up to 8). ← → change the order." becomes "OK fügt
                // hinzu oder entfernt (bis zu 8). ← → ändern die Reihenfolge."; the number
                // survives because only the text after it is replaced.
                if (text.startsWith("OK adds or removes (up to ")) {
                    return "OK f\u00fcgt hinzu oder entfernt (bis zu "
                            + text.substring("OK adds or removes (up to ".length())
                            .replace("). \u2190 \u2192 change the order.",
                                    "). \u2190 \u2192 \u00e4ndern die Reihenfolge.");
                }
                // The suffix " min ago" is 8 characters, so "5 min ago" keeps "5" and becomes "vor
                // 5 Min."; the result puts "vor" first, hence the reordering.
                if (text.endsWith(" min ago")) return "vor " + text.substring(0, text.length() - 8) + " Min.";
                // " h ago" is 6 characters, so "2 h ago" becomes "vor 2 Std.".
                if (text.endsWith(" h ago")) return "vor " + text.substring(0, text.length() - 6) + " Std.";
                // " days ago" is 9 characters, so "3 days ago" becomes "vor 3 Tagen"; these suffix
                // tests run only after all prefix tests fail.
                if (text.endsWith(" days ago")) return "vor " + text.substring(0, text.length() - 9) + " Tagen";
                // No rule matched, so the English string is returned unchanged rather than null.
                return text;
        }
    }
}
