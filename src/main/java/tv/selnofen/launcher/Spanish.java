/*
 * Translates English interface text to Spanish. A whole-string switch is tried first. If nothing
 * matches, a few prefix and suffix rules translate sentences that carry a number or another
 * varying part. Any text still unmatched comes back unchanged, in English. Keys must match
 * character for character, including leading and trailing spaces, line breaks and escaped symbols,
 * because many entries are sentence fragments that begin or end with a space.
 */
package tv.selnofen.launcher;

final class Spanish {
    /**
     * Private and empty, so the class only serves its static method and is never instantiated.
     */
    private Spanish() {
    }

    /**
     * Returns the Spanish for an exact key, else the result of the pattern rules below, else the
     * input itself. An exact match always wins, so a string equal to a case never reaches the
     * pattern rules. A null argument throws NullPointerException, because Java's switch on a
     * String dereferences it.
     */
    static String text(String english) {
        // Matching uses String equality, so it is case-sensitive and whole-string: "search" or
        // "Search " (with a trailing space) fall through to the default branch.
        switch (english) {
            case "Inputs":
                return "Entradas";
            case "the screensaver":
                return "el protector de pantalla";
            // The key contains a real line break and an escaped ellipsis, and the caller's text
            // must carry the same characters. The Spanish keeps both, so the line split stays in
            // the same place.
            case "SelnofenTV Launcher's home screen ran into a problem.\nGoing back to the TV's original home screen\u2026":
                return "La pantalla de inicio de SelnofenTV Launcher tuvo un problema.\nVolviendo a la pantalla original del TV\u2026";
            case "No city with that name.":
                return "Ninguna ciudad con ese nombre.";
            case "Search":
                return "Buscar";
            case "Series":
                return "Serie";
            case "Restoring the original home screen\u2026":
                return "Restaurando la pantalla de inicio original\u2026";
            case "Netflix button":
                return "Botón Netflix";
            case "Sunrise ":
                return "Amanecer ";
            case "Couldn't search now: ":
                return "No se pudo buscar ahora: ";
            case "None yet.":
                return "Ninguno todavía.";
            // The trailing space is kept in the Spanish, so whatever text follows this fragment
            // stays separated from "posición".
            case "on the shelf, place ":
                return "en el estante, posición ";
            case "Language":
                return "Idioma";
            case "Disney and Globoplay: the TV itself controls those buttons.":
                return "Disney y Globoplay: el propio TV controla esos botones.";
            case "Home Screen, ":
                return "Pantalla de inicio, ";
            case "Type the city's name":
                return "Escribe el nombre de la ciudad";
            case "NOTICES":
                return "AVISOS";
            // The arrows and middle dots are written as escapes and reused unchanged in the
            // Spanish. Only the words between them are translated.
            case "\u2190 \u2192 to move \u00b7 OK to drop \u00b7 Back to cancel":
                return "\u2190 \u2192 para mover \u00b7 OK para soltar \u00b7 Atrás para cancelar";
            case "Weather widget":
                return "Widget del clima";
            case "Catalog Layout":
                return "Diseño de catálogos";
            case "Weather":
                return "Clima";
            case "Android didn't accept the new home screen":
                return "Android no aceptó la nueva pantalla de inicio";
            case "Couldn't go back to the original: ":
                return "No se pudo volver al modo original: ";
            case "Couldn't turn on SelnofenTV Launcher: ":
                return "No se pudo activar SelnofenTV Launcher: ";
            case "Measuring the original home screen\u2026":
                return "Midiendo la pantalla de inicio original\u2026";
            case "The TV update turned back on ":
                return "La actualización del TV reactivó ";
            // "TMDB", "README" and "config.properties" stay verbatim inside the Spanish, because
            // they name things that are not translated.
            case "No TMDB key: see the README (config.properties).":
                return "Sin clave de TMDB: consulta el README (config.properties).";
            case "Switching takes a few seconds; the screen blinks while it measures.":
                return "El cambio tarda unos segundos; la pantalla parpadea durante las mediciones.";
            case "Turning apps back on (":
                return "Reactivando apps (";
            case "Measuring SelnofenTV Launcher\u2026":
                return "Midiendo SelnofenTV Launcher\u2026";
            // This fragment starts with a period and a space and ends with a space. The Spanish
            // keeps the same punctuation at both ends, so it joins the surrounding text the same
            // way.
            case ". High ":
                return ". Máxima ";
            case ". In use":
                return ". En uso";
            case "Connecting\u2026":
                return "Conectando\u2026";
            case "This product uses the TMDB API but is not endorsed or certified by TMDB.":
                return "Este producto usa la API de TMDB, sin respaldo ni certificación de TMDB.";
            case ", selected":
                return ", seleccionado";
            case "Landscape":
                return "Horizontal";
            case "TV Settings":
                return "Ajustes del TV";
            case "Quotes widget":
                return "Widget de cotizaciones";
            case " Next hours: ":
                return " Próximas horas: ";
            case "RECOMMENDATIONS":
                return "RECOMENDACIONES";
            case "No weather data right now.":
                return "No hay datos del clima ahora.";
            case "Age Rating":
                return "Clasificación por edad";
            case "Automatic":
                return "Automático";
            case "Nothing":
                return "Nada";
            case "Remote Buttons":
                return "Botones del control";
            case "Screensaver, preview":
                return "Protector de pantalla, vista previa";
            case "Original mode: the factory home screen, screensaver and apps are back.":
                return "Modo original: se restauraron la pantalla de inicio, el protector y las apps de fábrica.";
            case "OK picks, Back cancels.":
                return "OK elige, Atrás cancela.";
            case "COMPARISON":
                return "COMPARACIÓN";
            case "Turning the apps back on\u2026":
                return "Reactivando las apps\u2026";
            case "Turning off apps (":
                return "Desactivando apps (";
            case " Sunset ":
                return " Atardecer ";
            case "Sunset ":
                return "Atardecer ";
            case "Your TV's home screen and screensaver":
                return "Pantalla de inicio y protector de pantalla del TV";
            case "Prime Video button":
                return "Botón Prime Video";
            case "Starting\u2026":
                return "Iniciando\u2026";
            case "Accept \u201cAllow USB debugging?\u201d on the TV (tick \u201cAlways allow\u201d).":
                return "Acepta \u201c¿Permitir depuración USB?\u201d en el TV (marca \u201cPermitir siempre\u201d).";
            case "Couldn't check SelnofenTV Launcher: ":
                return "No se pudo comprobar SelnofenTV Launcher: ";
            case "YouTube button":
                return "Botón YouTube";
            case "Shortcuts":
                return "Accesos directos";
            // Only the bare word "On" matches here. Text that starts with "On · " is not equal to
            // it, so it reaches the prefix rule after the switch.
            case "On":
                return "Activado";
            case "Off":
                return "Desactivado";
            case "now":
                return "ahora";
            case " of ":
                return " de ";
            case "Back":
                return "Atrás";
            case "City":
                return "Ciudad";
            case "Dark":
                return "Oscuro";
            // " of 2" and " of 3" are whole-string keys, separate from " of ". Any other count,
            // such as " of 4", matches no case and no rule, so it comes back in English.
            case " of 2":
                return " de 2";
            case " of 3":
                return " de 3";
            case "Light":
                return "Claro";
            case "Media":
                return "Multimedia";
            case "Not installed":
                return "No instalada";
            case "Shelf":
                return "Estante";
            case "Theme":
                return "Tema";
            case "votes":
                return "votos";
            case "Couldn't open ":
                return "No se pudo abrir ";
            case "The TV was updated; SelnofenTV Launcher is still on.":
                return "El TV se actualizó; SelnofenTV Launcher sigue activo.";
            case "Error: ":
                return "Error: ";
            case "Show results":
                return "Mostrar resultados";
            case "Home Settings":
                return "Ajustes de inicio";
            case "Discover":
                return "Descubrir";
            case "Home Screen":
                return "Pantalla de inicio";
            case "HDMI Inputs":
                return "Entradas HDMI";
            case "My Services":
                return "Mis servicios";
            case "On the TV: tick \u201cAlways allow\u201d and press OK.":
                return "En el TV: marca \u201cPermitir siempre\u201d y presiona OK.";
            case "Switching the home screen and screensaver\u2026":
                return "Cambiando la pantalla de inicio y el protector de pantalla\u2026";
            case " Sunrise ":
                return " Amanecer ";
            case "These are the TCL remote's buttons: on this TV, the buttons work as they always did.":
                return "Estos son los botones del control de TCL: en este TV, los botones funcionan como siempre.";
            case "YouTube, Prime Video and Google Play: the TV itself controls those buttons.":
                return "YouTube, Prime Video y Google Play: el propio TV controla esos botones.";
            case "No ads, with the new screensaver":
                return "Sin anuncios, con el nuevo protector de pantalla";
            case "prices from ":
                return "precios de ";
            case "no ads, with the new screensaver":
                return "sin anuncios, con el nuevo protector de pantalla";
            case "Home button":
                return "Botón Inicio";
            case "Turned off what was missing: ":
                return "Desactivé lo que faltaba: ";
            case "Fetching titles\u2026":
                return "Buscando títulos\u2026";
            case "For You":
                return "Para ti";
            case "See more":
                return "Ver más";
            case "The TV's factory home screen":
                return "La pantalla de inicio de fábrica del TV";
            case "Home screen memory":
                return "Memoria de la pantalla de inicio";
            case "TCL Channel button":
                return "Botón TCL Channel";
            case "Posters":
                return "Pósteres";
            case "the original home screen":
                return "la pantalla de inicio original";
            case "Searching\u2026":
                return "Buscando\u2026";
            case ", low ":
                return ", mínima ";
            case ", tab ":
                return ", pestaña ";
            case "Ratings & Reviews":
                return "Puntuaciones y reseñas";
            case "Couldn't load results.":
                return "No se pudieron cargar los resultados.";
            case "Preview":
                return "Vista previa";
            case "24h change":
                return "variación en 24 h";
            case "Original":
                return "Original";
            case "Free memory":
                return "Memoria libre";
            case "OK or the arrows change the value.":
                return "OK o las flechas cambian el valor.";
            case "Settings":
                return "Ajustes";
            case "the TV's factory home screen":
                return "la pantalla de inicio de fábrica del TV";
            case "Screensaver":
                return "Protector de pantalla";
            case "not on the shelf":
                return "fuera del estante";
            case "Original mode, but I couldn't turn back on: ":
                return "Modo original, pero no se pudo reactivar: ";
            case "All Apps":
                return "Todas las apps";
            case "Live TV":
                return "TV en vivo";
            case "the home screen":
                return "la pantalla de inicio";
            case "Temperature":
                return "Temperatura";
            case "Cancel":
                return "Cancelar";
            // The crash count "3" is fixed inside both the key and the translation. A message with
            // a different number would not match.
            case "SelnofenTV Launcher's home screen crashed 3 times in a row; I switched back to the original one.":
                return "La pantalla de inicio de SelnofenTV Launcher falló 3 veces seguidas; volví a la original.";
            case "Crypto":
                return "Cripto";
            case "Dollar":
                return "Dólar";
            case "Genres":
                return "Géneros";
            // Falls through to the pattern rules for strings that embed a varying part.
            default:
                break;
        }

        String value;
        // Translates the fixed opening and keeps the rest. For example, "SelnofenTV Launcher is
        // on: new home screen and screensaver, 12 apps turned off." becomes "SelnofenTV Launcher
        // está activo: nueva pantalla de inicio y protector, 12 apps desactivadas."
        if (english.startsWith("SelnofenTV Launcher is on: new home screen and screensaver, ")) {
            value = "SelnofenTV Launcher está activo: nueva pantalla de inicio y protector, "
                    + english.substring("SelnofenTV Launcher is on: new home screen and screensaver, ".length());
            // Only the exact ending " apps turned off." is replaced. If the tail is worded
            // differently, it stays in English after the Spanish prefix.
            value = value.replace(" apps turned off.", " apps desactivadas.");
            return value;
        }
        // For example, "On · 40 titles from the TV's apps, 3 new ones every hour." becomes
        // "Activas · 40 títulos de las apps del TV, 3 nuevos cada hora." If the tail differs, only
        // the prefix is translated.
        if (english.startsWith("On \u00b7 ")) {
            value = "Activas \u00b7 "
                    + english.substring("On \u00b7 ".length());
            value = value.replace(
                    " titles from the TV's apps, 3 new ones every hour.",
                    " títulos de las apps del TV, 3 nuevos cada hora.");
            return value;
        }
        // Only " ago" is dropped, so the unit ("min", "h") stays after "hace".
        if (english.endsWith(" min ago")) {
            return "hace "
                    + english.substring(0, english.length() - " ago".length());
        }
        // For example, "2 h ago" becomes "hace 2 h".
        if (english.endsWith(" h ago")) {
            return "hace "
                    + english.substring(0, english.length() - " ago".length());
        }
        // Here the whole " days ago" is cut and " días" is appended, so "3 days ago" becomes "hace
        // 3 días". A singular "1 day ago" does not end with " days ago" and comes back unchanged.
        if (english.endsWith(" days ago")) {
            return "hace "
                    + english.substring(0, english.length() - " days ago".length())
                    + " días";
        }
        // Anything not matched above is returned as given, so missing translations show in English
        // rather than failing.
        return english;
    }
}
