/*
 * Translates the launcher's English interface texts into Turkish through the single static method
 * text(s), which holds no state. Messages with a variable part are recognised first, by fixed
 * prefixes and suffixes; the variable middle is cut out with substring and placed inside a Turkish
 * frame. Everything else goes through an exact, case-sensitive String switch. Input matched by
 * neither path is returned unchanged, so callers can pass any text through it.
 */
package tv.selnofen.launcher;

/** The launcher's Turkish texts. Translation falls back to English for
 * anything not listed here. */
final class Turkish {
    /**
     * The private constructor and the final class keep the type a holder for the static lookup
     * only, with no instances created outside it.
     */
    private Turkish() {}

    /** Returns the Turkish text for {@code s}, or {@code s} itself when
     * there is no translation (catalog names, episode titles, etc.). */
    static String text(String s) {
        // Dynamic texts first.
        if (s.startsWith("No. ") && s.endsWith(" in shows today"))
            return "Bug\u00fcn dizilerde " + s.substring(4, s.length() - 15) + ". s\u0131rada";
        // The prefix "No. " is four characters and the suffix " in movies today" is sixteen, one
        // more than the shows suffix above, so substring(4, length - 16) keeps only the rank: "No.
        // 7 in movies today" becomes "Bugün filmlerde 7. sırada". Neither suffix ends the other,
        // so one string cannot match both checks and their order does not change the result. A
        // null s already fails at the first startsWith call with a NullPointerException, so
        // callers must pass a non-null text.
        if (s.startsWith("No. ") && s.endsWith(" in movies today"))
            return "Bug\u00fcn filmlerde " + s.substring(4, s.length() - 16) + ". s\u0131rada";
        // The long English prefix is dropped by its own length. In the rest, only the phrase "
        // apps turned off." is swapped. String.replace swaps every occurrence and leaves the rest
        // untouched when the phrase is absent. Example: "…and screensaver, 4 apps turned off."
        // yields "Yeni ana ekran ve ekran koruyucu devrede, 4 uygulama devre dışı.". If the phrase
        // is worded differently, the Turkish opening is followed by the untranslated English
        // remainder.
        if (s.startsWith("SelnofenTV Launcher is on: new home screen and screensaver, "))
            return "Yeni ana ekran ve ekran koruyucu devrede, "
                + s.substring("SelnofenTV Launcher is on: new home screen and screensaver, ".length())
                        .replace(" apps turned off.", " uygulama devre d\u0131\u015f\u0131.");
        // "On · " is five characters (O, n, space, middle dot, space), hence substring(5).
        // Example: "On · 120 titles from the TV's apps, 3 new ones every hour." gives "Açık · 120
        // içerik TV uygulamalarından alındı, saatte 3 yeni içerik.". The bare key "On" and "On
        // your services · data from TMDB" do not start with this five-character prefix, so they
        // still reach the switch below.
        if (s.startsWith("On \u00b7 "))
            return "A\u00e7\u0131k \u00b7 " + s.substring(5).replace(
                " titles from the TV's apps, 3 new ones every hour.",
                " i\u00e7erik TV uygulamalar\u0131ndan al\u0131nd\u0131, saatte 3 yeni i\u00e7erik.");
        // Same pattern. The count after "up to " is kept and only the closing sentence is
        // replaced. "OK adds or removes (up to 6). ← → change the order." turns into "OK ekler
        // veya kaldırır (en fazla 6). ← → sırayı değiştirir.". If the closing sentence differs,
        // only the opening is translated.
        if (s.startsWith("OK adds or removes (up to "))
            return "OK ekler veya kald\u0131r\u0131r (en fazla "
                + s.substring("OK adds or removes (up to ".length())
                        .replace("). \u2190 \u2192 change the order.",
                                "). \u2190 \u2192 s\u0131ray\u0131 de\u011fi\u015ftirir.");
        // These relative-time suffixes are tested before the switch, so any string ending this way
        // is rewritten, whatever stands before the suffix. " min ago" is eight characters, so "15
        // min ago" becomes "15 dk önce".
        if (s.endsWith(" min ago")) return s.substring(0, s.length() - 8) + " dk \u00f6nce";
        // " h ago" is six characters long, so "2 h ago" gives "2 saat önce".
        if (s.endsWith(" h ago")) return s.substring(0, s.length() - 6) + " saat \u00f6nce";
        // " days ago" is nine characters, so "3 days ago" gives "3 gün önce". Only the plural
        // suffix matches. A text ending in " day ago" falls through to the switch and, having no
        // case there, comes back in English.
        if (s.endsWith(" days ago")) return s.substring(0, s.length() - 9) + " g\u00fcn \u00f6nce";
        // A String switch compares with equals. Keys are therefore case-sensitive and must agree
        // character for character, including leading and trailing spaces, punctuation and the
        // single ellipsis character. Many keys are fragments such as "Born in " or ", position "
        // that are joined with numbers or names. Their Turkish values keep the same outer spacing
        // so the joined sentence stays well spaced. Java rejects duplicate case labels, so every
        // key appears once and near-identical keys are separate entries.
        switch (s) {
            case "Born in ": return "Do\u011fum: ";
            case "Hidden": return "Gizli";
            case "Horror": return "Korku";
            case "Inputs": return "Giri\u015fler";
            case ", position ": return ", Konum ";
            case "the screensaver": return "ekran koruyucu";
            case "Matrix": return "Matrix (Dijital Ya\u011fmur)";
            case "Movies": return "Filmler";
            // This key holds a line break and ends in the ellipsis character, not three dots. The
            // input must contain exactly the same "\n" and ellipsis to match; otherwise it is
            // returned in English.
            case "SelnofenTV Launcher's home screen ran into a problem.\nGoing back to the TV's original home screen\u2026": return "Bir sorunla kar\u015f\u0131la\u015f\u0131ld\u0131.\nTV'nin orijinal ana ekran\u0131na d\u00f6n\u00fcl\u00fcyor\u2026";
            case "Open settings": return "Ayarlar\u0131 a\u00e7";
            case "Recommended for you": return "Sizin i\u00e7in \u00f6nerilenler";
            case "No city with that name.": return "Bu isimde bir \u015fehir bulunamad\u0131.";
            case "Documentaries": return "Belgesel";
            case "Trending shows this week": return "Bu hafta pop\u00fcler diziler";
            case "Release date": return "Yay\u0131n tarihi";
            case "Recent": return "Son Aramalar";
            case "Last aired": return "Son yay\u0131n";
            case "Sci-fi": return "Bilim Kurgu";
            case "Search": return "Ara";
            case "Series": return "Dizi";
            case "No episodes listed.": return "Listelenen b\u00f6l\u00fcm yok.";
            case "New movies": return "Yeni filmler";
            case "Status": return "Durum";
            case "Studio": return "St\u00fcdyo";
            case "Top rated movies": return "En y\u00fcksek puanl\u0131 filmler";
            case "Restoring the original home screen\u2026": return "Orijinal ana ekran geri y\u00fckleniyor\u2026";
            case "Teaser": return "Tan\u0131t\u0131m";
            case "Top 10": return "\u0130lk 10";
            case "Netflix button": return "Netflix tu\u015fu";
            // This key differs from "Streaming Services" below only in the capital S. Because
            // matching is case-sensitive, each spelling needs its own case, and the two Turkish
            // values keep the same difference in capitals.
            case "Streaming services": return "Yay\u0131n platformlar\u0131";
            case "History": return "Tarih";
            case "Streaming Services": return "Yay\u0131n Platformlar\u0131";
            case "Country": return "\u00dclke";
            case "Sunrise ": return "G\u00fcn do\u011fumu ";
            case "Wi-Fi & Network": return "Wi-Fi ve A\u011f";
            case "Couldn't search now: ": return "\u015eu anda arama yap\u0131lam\u0131yor: ";
            case "None yet.": return "Hen\u00fcz bildirim yok.";
            case "on the shelf, place ": return "rafta, s\u0131ra ";
            case "Reality": return "Reality";
            case "Language": return "Dil";
            case "Release": return "Yap\u0131m Y\u0131l\u0131";
            case "Hide from menu": return "Men\u00fcden gizle";
            case "Explore movies and shows": return "Filmleri ve dizileri ke\u015ffet";
            case "Revenue": return "Has\u0131lat";
            case "Reviews": return "Yorumlar";
            case "Home Screen, ": return "Ana Ekran, ";
            case "On your services \u00b7 data from TMDB": return "Platformlar\u0131n\u0131zdaki i\u00e7erikler \u00b7 TMDB";
            case "Type the city's name": return "\u015eehir ad\u0131n\u0131 girin";
            case "NOTICES": return "B\u0130LD\u0130R\u0130MLER";
            case "TV date and time": return "TV saat ve tarih ayarlar\u0131";
            case "\u2190 \u2192 to move \u00b7 OK to drop \u00b7 Back to cancel": return "\u2190 \u2192 ta\u015f\u0131 \u00b7 OK yerle\u015ftir \u00b7 Geri iptal";
            case "Top rated shows": return "En y\u00fcksek puanl\u0131 diziler";
            case "Weather widget": return "Hava Durumu Bile\u015feni";
            case "Catalog Layout": return "Katalog d\u00fczeni";
            case "Weather": return "Hava Durumu";
            case "Trailers and videos": return "Fragmanlar ve videolar";
            case "Android didn't accept the new home screen": return "Android yeni ana ekran\u0131 kabul etmedi";
            case "Couldn't go back to the original: ": return "Orijinale geri d\u00f6n\u00fclemedi: ";
            case "Western": return "Vah\u015fi Bat\u0131";
            case "Move up": return "Yukar\u0131 ta\u015f\u0131";
            // This fragment ends in a space that the caller follows with a name. The Turkish value
            // turns that joint into a colon and space, so the name still follows cleanly.
            case "Moving ": return "Ta\u015f\u0131n\u0131yor: ";
            case "Couldn't turn on SelnofenTV Launcher: ": return "A\u00e7\u0131lamad\u0131: ";
            case "All services": return "T\u00fcm platformlar";
            case "Measuring the original home screen\u2026": return "Orijinal ana ekran \u00f6l\u00e7\u00fcl\u00fcyor\u2026";
            case "Trending this week": return "Bu hafta pop\u00fcler";
            case "The TV update turned back on ": return "TV g\u00fcncellemesi tekrar a\u00e7t\u0131: ";
            case "Trending movies": return "Pop\u00fcler filmler";
            case "No TMDB key: see the README (config.properties).": return "TMDB anahtar\u0131 yok: config.properties dosyas\u0131na bak\u0131n.";
            case "Move down": return "A\u015fa\u011f\u0131 ta\u015f\u0131";
            case "Switching takes a few seconds; the screen blinks while it measures.": return "Ge\u00e7i\u015f birka\u00e7 saniye s\u00fcrer; \u00f6l\u00e7\u00fcm yap\u0131l\u0131rken ekran yan\u0131p s\u00f6nebilir.";
            case "Turning apps back on (": return "Uygulamalar yeniden a\u00e7\u0131l\u0131yor (";
            case "Romance": return "Romantik";
            case "Save to menu": return "Men\u00fcye kaydet";
            case "Trending people": return "Pop\u00fcler ki\u015filer";
            case "Measuring SelnofenTV Launcher\u2026": return "\u00d6l\u00e7\u00fcl\u00fcyor\u2026";
            case "Your rating: ": return "Puan\u0131n\u0131z: ";
            case "My list": return "Listem";
            case "Animation": return "Animasyon";
            case "Trending anime": return "Pop\u00fcler animeler";
            case "Trending shows": return "Pop\u00fcler diziler";
            case "Trending today": return "Bug\u00fcn pop\u00fcler";
            case ". High ": return ". En y\u00fcksek ";
            case "Picked for you": return "Sizin i\u00e7in se\u00e7ildi";
            case "Mystery": return "Gizem";
            case "Details": return "Detaylar";
            case "Writers": return "Senarist";
            case "On the air": return "Yay\u0131nda";
            case "Categories": return "Kategoriler";
            case "Clock & Aurora": return "Saat ve Aurora";
            case "Producer": return "Yap\u0131mc\u0131";
            case "Created by": return "Yarat\u0131c\u0131";
            case ". In use": return ". Kullan\u0131mda";
            case "Connecting\u2026": return "Ba\u011flan\u0131yor\u2026";
            case "This product uses the TMDB API but is not endorsed or certified by TMDB.": return "Bu \u00fcr\u00fcn TMDB API'sini kullan\u0131r ancak TMDB taraf\u0131ndan onaylanmam\u0131\u015ft\u0131r.";
            case "Original title": return "Orijinal ad\u0131";
            case ", selected": return ", se\u00e7ildi";
            case "Landscape": return "Yatay";
            case "Top 10 movies today": return "Bug\u00fcn \u0130lk 10 Film";
            case "TV Settings": return "TV Ayarlar\u0131";
            case "First aired": return "\u0130lk yay\u0131n";
            case "Data from TMDB": return "TMDB verileri";
            case "Network": return "Kanal / Platform";
            case "Clock format": return "Saat bi\u00e7imi";
            case "Quotes widget": return "Piyasa Bile\u015feni";
            case " Next hours: ": return " Gelecek saatler: ";
            case "RECOMMENDATIONS": return "\u00d6NER\u0130LER";
            case "Cinematic": return "Sinematik (\u00d6neriler)";
            case "No weather data right now.": return "\u015eu anda hava durumu verisi yok.";
            case "Movie, show or person": return "Film, dizi veya ki\u015fi";
            case "Age Rating": return "Ya\u015f derecelendirmesi";
            case "Seasons": return "Sezonlar";
            case "Automatic": return "Otomatik";
            case "Episode ": return "B\u00f6l\u00fcm ";
            case "Sign in": return "Giri\u015f yap";
            case "Similar": return "Benzer \u0130\u00e7erikler";
            case "Not connected": return "Ba\u011fl\u0131 de\u011fil (\u0130ste\u011fe ba\u011fl\u0131)";
            case "Nothing": return "Hi\u00e7bir \u015fey";
            case "Remote Buttons": return "Kumanda Tu\u015flar\u0131";
            case "Cinematography": return "G\u00f6r\u00fcnt\u00fc Y\u00f6netmeni";
            case "Saved filter": return "Kay\u0131tl\u0131 filtre";
            case "Screensaver, preview": return "Ekran koruyucu, \u00f6nizleme";
            case "Categories (one or more)": return "Kategoriler (bir veya daha fazla)";
            case "Original mode: the factory home screen, screensaver and apps are back.": return "Orijinal mod: Fabrika ana ekran\u0131 ve uygulamalar geri y\u00fcklendi.";
            case "OK picks, Back cancels.": return "OK se\u00e7er, Geri iptal eder.";
            case "COMPARISON": return "KAR\u015eILA\u015eTIRMA";
            case "Any year": return "T\u00fcm y\u0131llar";
            case "Turning the apps back on\u2026": return "Uygulamalar yeniden a\u00e7\u0131l\u0131yor\u2026";
            case "Turning off apps (": return "Uygulamalar devre d\u0131\u015f\u0131 b\u0131rak\u0131l\u0131yor (";
            case "Written by ": return "Yazan: ";
            // " Sunset " with a leading space and "Sunset " without one are separate keys, and so
            // are the two Sunrise forms. Each value keeps the leading space of its key, so the
            // fragment joins the surrounding text in the same way in both languages.
            case " Sunset ": return " G\u00fcn bat\u0131m\u0131 ";
            case "Trending on ": return "Pop\u00fcler: ";
            case "Sunset ": return "G\u00fcn bat\u0131m\u0131 ";
            case "Your TV's home screen and screensaver": return "TV ana ekran\u0131 ve ekran koruyucusu";
            case "Prime Video button": return "Prime Video tu\u015fu";
            case "Starting\u2026": return "Ba\u015flat\u0131l\u0131yor\u2026";
            case "Navigation sounds": return "Gezinme sesleri";
            case "Accept \u201cAllow USB debugging?\u201d on the TV (tick \u201cAlways allow\u201d).": return "TV ekran\u0131nda \u201cUSB hata ay\u0131klamaya izin verilsin mi?\u201d uyar\u0131s\u0131n\u0131 onaylay\u0131n (\u201cHer zaman izin ver\u201d se\u00e7ene\u011fini i\u015faretleyin).";
            case "Couldn't check SelnofenTV Launcher: ": return "Kontrol edilemedi: ";
            case "Canceled": return "\u0130ptal edildi";
            case "New shows": return "Yeni diziler";
            case "YouTube button": return "YouTube tu\u015fu";
            case "Shortcuts": return "K\u0131sayollar";
            // "On" maps to the same word as "Light", and "Show" maps to the same word as "Series".
            // The Turkish output alone therefore cannot tell which English key produced it.
            case "On": return "A\u00e7\u0131k";
            case "All": return "T\u00fcm\u00fc";
            case "Buy": return "Sat\u0131n al";
            case "New": return "Yeni";
            case "Off": return "Kapal\u0131";
            case "War": return "Sava\u015f";
            case "now": return "\u015fimdi";
            // " of " maps to " / ", while " of 2" and " of 3" are separate exact keys. A text such
            // as " of 4" matches none of them, passes every prefix and suffix check, and is
            // returned unchanged.
            case " of ": return " / ";
            case "Back": return "Geri";
            case "Cast": return "Oyuncular";
            case "City": return "\u015eehir";
            case "Clip": return "Klip";
            case "Dark": return "Koyu";
            case "Done": return "Tamam";
            case "Free": return "\u00dccretsiz";
            case "Home": return "Ana Sayfa";
            case "Kids": return "\u00c7ocuk";
            case "Menu": return "Men\u00fc";
            case "Open": return "A\u00e7";
            case "Rate": return "Puanla";
            case "Rent": return "Kirala";
            case "Save": return "Kaydet";
            case "Seen": return "\u0130zlendi";
            case "Show": return "Dizi";
            case "Type": return "T\u00fcr";
            case " of 2": return " / 2";
            case " of 3": return " / 3";
            case "Top 10 shows today": return "Bug\u00fcn \u0130lk 10 Dizi";
            case "Anime": return "Anime";
            case "Apply": return "Uygula";
            case "Clear": return "Temizle";
            case "Crime": return "Su\u00e7";
            case "Drama": return "Dram";
            case "Ended": return "Sona erdi";
            case "Cartoons": return "\u00c7izgi Filmler";
            case "Light": return "A\u00e7\u0131k";
            case "Media": return "Medya";
            case "Movie": return "Film";
            case "Music": return "M\u00fczik";
            case "Not installed": return "Y\u00fckl\u00fc de\u011fil";
            case "Shelf": return "Raf";
            case "Shows": return "Diziler";
            case "Soaps": return "Pembe Dizi";
            case "Theme": return "Tema";
            case "Watch": return "\u0130zle";
            // "All of them" returns the same text as "All", so two different English labels read
            // alike in Turkish.
            case "All of them": return "T\u00fcm\u00fc";
            case "Menu order": return "Men\u00fc s\u0131ras\u0131";
            case "votes": return "oy";
            case "Couldn't open ": return "A\u00e7\u0131lamad\u0131: ";
            case "Included": return "Aboneli\u011fe dahil";
            case "The TV was updated; SelnofenTV Launcher is still on.": return "TV g\u00fcncellendi; yeni ana ekran aktif.";
            case "Error: ": return "Hata: ";
            case "Favorites": return "Favoriler";
            case "Collection": return "Seri";
            case "Show results": return "Sonu\u00e7lar\u0131 g\u00f6ster";
            case "Director": return "Y\u00f6netmen";
            case "Top rated": return "En y\u00fcksek puanl\u0131";
            case "Home Settings": return "Ana Ekran Ayarlar\u0131";
            // "Discover" has no return of its own and falls through to the next label. Both
            // "Discover" and "Explore" therefore give "Keşfet".
            case "Discover":
            case "Explore": return "Ke\u015ffet";
            case "Sign out": return "\u00c7\u0131k\u0131\u015f yap";
            case "Preview now": return "\u015eimdi ba\u015flat";
            case "Home Screen": return "Ana Ekran";
            case "Your rating": return "Puan\u0131n\u0131z";
            case "HDMI Inputs": return "HDMI Giri\u015fleri";
            case "My Services": return "Hizmetlerim";
            case "Before 1990": return "1990 \u00f6ncesi";
            case "Your ratings": return "Puanlar\u0131n\u0131z";
            case "Remove from menu": return "Men\u00fcden kald\u0131r";
            case "On the TV: tick \u201cAlways allow\u201d and press OK.": return "TV ekran\u0131nda: \u201cHer zaman izin ver\u201di se\u00e7ip OK tu\u015funa bas\u0131n.";
            case "Switching the home screen and screensaver\u2026": return "Ana ekran ve ekran koruyucu de\u011fi\u015ftiriliyor\u2026";
            case "TMDB account": return "TMDB Hesab\u0131";
            case "Fantasy": return "Fantastik";
            case "Trailer": return "Fragman";
            case " Sunrise ": return " G\u00fcn do\u011fumu ";
            case "Where to watch": return "Nerede izlenir";
            // "Turkish" and "Brazilian" both return "Yerli Yapımlar", so the two different source
            // labels show the same text.
            case "Turkish": return "Yerli Yap\u0131mlar";
            case "Save changes": return "De\u011fi\u015fiklikleri kaydet";
            case "Filter name": return "Filtre ad\u0131";
            case "No ads, with the new screensaver": return "Reklams\u0131z, yeni ekran koruyucu ile";
            case "prices from ": return "Fiyatlar: ";
            case "Filters": return "Filtreler";
            case "Read more": return "Devam\u0131n\u0131 oku";
            // This is the lower-case twin of the "No ads, with the new screensaver" key above.
            // Both keys are needed because the match is case-sensitive, and both return the same
            // capitalised Turkish text.
            case "no ads, with the new screensaver": return "Reklams\u0131z, yeni ekran koruyucu ile";
            case "Home button": return "Home Tu\u015fu";
            case "Turned off what was missing: ": return "Eksikler kapat\u0131ld\u0131: ";
            case "Fetching titles\u2026": return "\u0130\u00e7erikler y\u00fckleniyor\u2026";
            case "Music by": return "M\u00fczik";
            case "For the kids": return "\u00c7ocuklar i\u00e7in";
            case "For You": return "Sizin \u0130\u00e7in";
            case "See more": return "Daha fazla";
            case "Show in menu": return "Men\u00fcde g\u00f6ster";
            case "Favorite": return "Favori";
            case "24 Hours": return "24 Saat";
            case "The TV's factory home screen": return "Televizyonun fabrika ana ekran\u0131";
            // Not every key is English. "Conta TMDB, " returns the same value as "TMDB account, ".
            // Further down, "Conta TMDB" and "Não conectada" likewise share their values with
            // "TMDB account" and "Not connected".
            case "Conta TMDB, ": return "TMDB Hesab\u0131, ";
            case "Not yet aired": return "Hen\u00fcz yay\u0131nlanmad\u0131";
            case "Home screen memory": return "Ana ekran bellek kullan\u0131m\u0131";
            case "1 season": return "1 sezon";
            case "TCL Channel button": return "Kanal tu\u015fu";
            case "Nothing here yet. Open a title to add it.": return "Hen\u00fcz i\u00e7erik yok. Eklemek i\u00e7in bir i\u00e7eri\u011fi a\u00e7\u0131n.";
            case "Posters": return "Posterler";
            case "the original home screen": return "orijinal ana ekran";
            case "Searching\u2026": return "Aran\u0131yor\u2026";
            case ", low ": return ", En d\u00fc\u015f\u00fck ";
            case ", tab ": return ", Sekme ";
            case "Ratings & Reviews": return "Puanlar ve \u0130ncelemeler";
            case "Adventure": return "Macera";
            case "Couldn't load results.": return "Sonu\u00e7lar y\u00fcklenemedi.";
            case "Preview": return "\u00d6nizle";
            case "Upcoming": return "Yak\u0131nda";
            case "24h change": return "24 saatlik de\u011fi\u015fim";
            case "Because you watched ": return "\u0130zledi\u011finiz i\u00e7in: ";
            case "Original": return "Orijinal";
            case "Filmography": return "Filmografi";
            case "Free memory": return "Bo\u015f Bellek";
            case "Trending": return "Pop\u00fcler";
            case "Only installed apps": return "Yaln\u0131zca y\u00fckl\u00fc uygulamalar";
            case "OK or the arrows change the value.": return "OK veya y\u00f6n tu\u015flar\u0131 de\u011feri de\u011fi\u015ftirir.";
            case "Settings": return "Ayarlar";
            case "Thriller": return "Gerilim";
            case "1 title": return "1 i\u00e7erik";
            case "Brazilian": return "Yerli Yap\u0131mlar";
            case "the TV's factory home screen": return "Televizyonun fabrika ana ekran\u0131";
            case "Screensaver": return "Ekran Koruyucu";
            case " episodes": return " b\u00f6l\u00fcm";
            case "not on the shelf": return "rafta de\u011fil";
            case "TMDB account, ": return "TMDB Hesab\u0131, ";
            case "Streaming": return "Yay\u0131n";
            // The key contains the character ã, written as an escape. The input must carry that
            // exact character, not a plain a followed by a combining mark, for equals to match.
            case "N\u00e3o conectada": return "Ba\u011fl\u0131 de\u011fil (\u0130ste\u011fe ba\u011fl\u0131)";
            case "Trending movies this week": return "Bu hafta pop\u00fcler filmler";
            case "Preview screensaver": return "Ekran koruyucuyu test et";
            case "Watch on ": return "\u015eurada izle: ";
            case " titles": return " i\u00e7erik";
            case "Original mode, but I couldn't turn back on: ": return "Orijinal mod, ancak yeniden a\u00e7\u0131lamad\u0131: ";
            case "All Apps": return "T\u00fcm Uygulamalar";
            case "K-dramas": return "Kore Dizileri";
            case "Featurette": return "\u00d6zel i\u00e7erik";
            case "Live TV": return "Canl\u0131 TV";
            case "TV screensaver settings": return "TV ekran koruyucu ve uyku ayarlar\u0131";
            case " seasons": return " sezon";
            case "12 Hours": return "12 Saat";
            case "Loading\u2026": return "Y\u00fckleniyor\u2026";
            case "Nothing matches this filter.": return "Bu filtreyle e\u015fle\u015fen i\u00e7erik bulunamad\u0131.";
            case "Action": return "Aksiyon";
            case "the home screen": return "ana ekran";
            case "Temperature": return "S\u0131cakl\u0131k";
            case "Budget": return "B\u00fct\u00e7e";
            case "Cancel": return "\u0130ptal";
            // The count "3" is part of this fixed key, unlike the prefix-matched messages at the
            // top of the method. The same sentence with any other count matches no case and is
            // returned in English.
            case "SelnofenTV Launcher's home screen crashed 3 times in a row; I switched back to the original one.": return "Ana ekran 3 kez arka arkaya \u00e7\u00f6kt\u00fc; orijinal ana ekrana geri d\u00f6n\u00fcld\u00fc.";
            case "Remove rating": return "Puan\u0131 kald\u0131r";
            case "Comedy": return "Komedi";
            case "Crypto": return "Kripto";
            case "Dollar": return "Dolar";
            case "Biography": return "Biyografi";
            case "Conta TMDB": return "TMDB Hesab\u0131";
            case "Screensaver style": return "Ekran koruyucu tarz\u0131";
            case "Family": return "Aile";
            case "Genres": return "T\u00fcrler";
            // Unknown keys break out here instead of returning. They then reach the shared
            // fallback after the switch, just like texts that passed every prefix and suffix
            // check.
            default: break;
        }
        // The fallback returns the very same String object it received. So text(x) equals x for
        // anything without a translation, and the method never returns null for a non-null input.
        return s;
    }
}
