/*
 * Translates the launcher's English interface strings into Russian at runtime. text first looks
 * for a whole-string match in a switch. If none matches, it tries a few known sentence prefixes,
 * then templates with a number in the middle, then "ago" suffixes, and otherwise returns the
 * English unchanged. count builds a number followed by the Russian noun form that agrees with it,
 * and text uses it for day counts. Nothing is stored between calls, so the two methods need no
 * call order and share no state.
 */
package tv.selnofen.launcher;

/**
 * Russian translations of the launcher's English interface strings.
 */
final class Russian {
    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * methods.
     */
    private Russian() { }

    /**
     * Returns the number, a space and one of three noun forms chosen by Russian plural rules: one
     * for 1, 21, 31…, few for 2–4, 22–24…, and many for 0, 5–20, 25–30…. For example, count(3,
     * "день", "дня", "дней") gives "3 дня" and count(25, …) gives "25 дней".
     */
    static String count(long n, String one, String few, String many) {
        // Only the last two digits decide the form. Math.abs is needed because Java's % keeps the
        // sign of the dividend: -21 % 100 is -21, which becomes 21 and so selects one.
        long m = Math.abs(n % 100);
        // The 11–14 test must come before the last-digit tests, or 11 would pick one and 12 would
        // pick few. For example, 111 gives m = 11 and so many ("111 дней"), while 101 gives m = 1
        // and so one ("101 день").
        String form = (m >= 11 && m <= 14) ? many
            : (m % 10 == 1) ? one
            : (m % 10 >= 2 && m % 10 <= 4) ? few
            : many;
            // The number is printed as given, so a negative n keeps its minus sign, e.g. "-21
            // день".
            return n + " " + form;
    }

    /**
     * Returns the Russian text for an English string, or the English itself when no rule covers
     * it, so untranslated strings still display. The argument must not be null, because a Java
     * switch on a null String throws NullPointerException.
     */
    static String text(String english) {
        // Matching uses String.equals, so it is exact and case-sensitive. Keys that differ only in
        // capitals or surrounding spaces, such as "Sunrise " and " Sunrise ", need their own
        // cases.
        switch (english) {
            case "No TMDB key: see the README (config.properties).":
                return "Нет ключа TMDB: см. README (config.properties).";
            case "ADB message too large":
                return "слишком большое сообщение ADB";
            case "invalid ADB message":
                return "некорректное сообщение ADB";
            case "unexpected reply from ADB":
                return "неожиданный ответ ADB";
            case "ADB refused the command":
                return "ADB отклонил команду";
            case "the TV's ADB didn't respond":
                return "ADB телевизора не ответил";
            case "the TV rejected the app's key":
                return "телевизор отклонил ключ приложения";
            case "debugging is off on the TV (port 5555 closed)":
                return "отладка на телевизоре выключена (порт 5555 закрыт)";
            case "debugging permission wasn't accepted on the TV":
                return "на телевизоре не разрешена отладка";
            // The key uses typographic quotes. The same sentence written with straight quotes
            // would not match and would come back in English.
            case "Accept “Allow USB debugging?” on the TV (tick “Always allow”).":
                return "На телевизоре разрешите отладку по USB и отметьте «Всегда разрешать».";
            case "On the TV: tick “Always allow” and press OK.":
                return "На телевизоре отметьте «Всегда разрешать» и нажмите OK.";
            // Fragments like this keep their leading and trailing spaces inside the key. A copy
            // with different spacing falls through to the later rules and is returned
            // untranslated.
            case ", position ":
                return ", место ";
            case "Home Screen, ":
                return "Главный экран, ";
            case "Weather widget":
                return "Виджет погоды";
            case "Weather":
                return "Погода";
            case "Movies":
                return "Фильмы";
            case "Series":
                return "Сериал";
            case "Shows":
                return "Сериалы";
            case "For You":
                return "Для вас";
            case "My Services":
                return "Мои сервисы";
            case "Live TV":
                return "Телеканалы";
            case "HDMI Inputs":
                return "Входы HDMI";
            case "Inputs":
                return "Входы";
            case "Posters":
                return "Постеры";
            case "Landscape":
                return "Горизонтальный";
            case "Catalog Layout":
                return "Вид каталогов";
            case " Sunrise ":
                return " Восход ";
            case "Sunrise ":
                return "Восход ";
            case " Sunset ":
                return " Закат ";
            case "Sunset ":
                return "Закат ";
            case " Next hours: ":
                return " Ближайшие часы: ";
            case "No weather data right now.":
                return "Сейчас нет данных о погоде.";
            case "Rain":
                return "Дождь";
            case "Heavy Rain":
                return "Сильный дождь";
            case "Drizzle":
                return "Морось";
            case "Snow":
                return "Снег";
            case "Clear":
                return "Ясно";
            case "No ads, with the new screensaver":
                return "Без рекламы, с новой заставкой";
            case "no ads, with the new screensaver":
                return "без рекламы, с новой заставкой";
            case "Your TV's home screen and screensaver":
                return "Главный экран и заставка телевизора";
            case "The TV's factory home screen":
                return "Заводской главный экран телевизора";
            case "the TV's factory home screen":
                return "заводской главный экран телевизора";
            case "These are the TCL remote's buttons: on this TV, the buttons work as they always did.":
                return "Это кнопки пульта TCL: на этом телевизоре они работают как прежде.";
            case "Netflix button":
                return "Кнопка Netflix";
            case "YouTube, Prime Video and Google Play: the TV itself controls those buttons.":
                return "Кнопками YouTube, Prime Video и Google Play управляет сам телевизор.";
            case "Disney and Globoplay: the TV itself controls those buttons.":
                return "Кнопками Disney и Globoplay управляет сам телевизор.";
            case "YouTube button":
                return "Кнопка YouTube";
            case "Prime Video button":
                return "Кнопка Prime Video";
            case "TCL Channel button":
                return "Кнопка TCL Channel";
            case "Home button":
                return "Кнопка «Домой»";
            case "Switching takes a few seconds; the screen blinks while it measures.":
                return "Переключение занимает несколько секунд; во время замеров экран мигает.";
            case "Couldn't open TV Settings":
                return "Не удалось открыть настройки телевизора";
            case "Couldn't open ":
                return "Не удалось открыть ";
            case "Turning off apps (":
                return "Отключение приложений (";
            // The ellipsis here is the single "…" character, so three dots in the English would
            // not match.
            case "Measuring the original home screen…":
                return "Замер заводского главного экрана…";
            case "Measuring SelnofenTV Launcher…":
                return "Замер SelnofenTV Launcher…";
            case "Turning apps back on (":
                return "Включение приложений (";
            case "Turning the apps back on…":
                return "Включение приложений…";
            case "The TV update turned back on ":
                return "После обновления телевизора снова включены: ";
            case "The TV was updated; SelnofenTV Launcher is still on.":
                return "Телевизор обновлён; SelnofenTV Launcher по-прежнему включён.";
            case "Turned off what was missing: ":
                return "Дополнительно отключены: ";
            case "Switching the home screen and screensaver…":
                return "Переключение главного экрана и заставки…";
            case ". High ":
                return ". Максимум ";
            case ", low ":
                return ", минимум ";
            case "24h change":
                return "изменение за 24 ч";
            case "OK or the arrows change the value.":
                return "Нажмите OK или стрелки, чтобы изменить значение.";
            case "OK picks, Back cancels.":
                return "OK — выбрать, «Назад» — отменить.";
            // Two English keys fall through to one shared Russian word.
            case "Discover":
            case "Explore":
                return "Обзор";
            case "SelnofenTV Launcher's home screen ran into a problem.\nGoing back to the TV's original home screen…":
                return "Ошибка главного экрана SelnofenTV Launcher.\nВозвращаемся к заводскому главному экрану…";
            case "Restoring the original home screen…":
                return "Восстановление заводского главного экрана…";
            case "SelnofenTV Launcher's home screen crashed 3 times in a row; I switched back to the original one.":
                return "Главный экран SelnofenTV Launcher аварийно завершился 3 раза подряд; восстановлен заводской главный экран.";
            case "Original mode: the factory home screen, screensaver and apps are back.":
                return "Заводской режим: восстановлены главный экран, заставка и приложения.";
            case "the TV's first setup saved the Wi-Fi, and turning it off would erase those networks. In Settings → Network & Internet, forget the network and connect again (networks out of range don't show there: Claude Code can remove them from your computer), then try once more.":
                return "Сети Wi-Fi сохранены приложением первоначальной настройки телевизора. Его отключение удалит эти сети. В разделе «Настройки → Сеть и Интернет» забудьте сеть и подключитесь заново, затем повторите попытку. Недоступные сети там не отображаются: Claude Code может удалить их с компьютера.";
            case "Moving ":
                return "Перемещение: ";
            case "← → to move · OK to drop · Back to cancel":
                return "← → — переместить · OK — оставить · Назад — отмена";
            case "Fog":
                return "Туман";
            case ". In use":
                return ". Используется";
            // " of ", " of 2" and " of 3" are distinct exact keys. Any other " of N" fragment
            // matches none of them and stays in English.
            case " of ":
                return " из ";
            case " of 2":
                return " из 2";
            case " of 3":
                return " из 3";
            case "the TV asked for TLS (wireless debugging); use USB debugging":
                return "телевизор запросил TLS (беспроводная отладка); используйте отладку по USB";
            case "Searching…":
                return "Поиск…";
            case "No city with that name.":
                return "Город с таким названием не найден.";
            case "Type the city's name":
                return "Введите название города";
            case "Android didn't accept the new home screen":
                return "Android не принял новый главный экран";
            case "Dark":
                return "Тёмная";
            case "Light":
                return "Светлая";
            case "Theme":
                return "Тема";
            case ", tab ":
                return ", вкладка ";
            case "Kids":
                return "Для детей";
            case "News":
                return "Новости";
            case "Soap":
                return "Мыльная опера";
            case "Talk":
                return "Ток-шоу";
            case "Sci-Fi & Fantasy":
                return "Фантастика и фэнтези";
            case "Nothing":
                return "Ничего";
            case "Error: ":
                return "Ошибка: ";
            case "the screensaver":
                return "заставка";
            case "Screensaver":
                return "Заставка";
            case "the home screen":
                return "главный экран";
            case "NOTICES":
                return "УВЕДОМЛЕНИЯ";
            case "TONIGHT":
                return "СЕГОДНЯ ВЕЧЕРОМ";
            case "THIS AFTERNOON":
                return "СЕГОДНЯ ДНЁМ";
            case "THIS MORNING":
                return "ЭТИМ УТРОМ";
            case "RECOMMENDATIONS":
                return "РЕКОМЕНДАЦИИ";
            case "COMPARISON":
                return "СРАВНЕНИЕ";
            case "Thunderstorms":
                return "Гроза";
            case "Fetching titles…":
                return "Загрузка рекомендаций…";
            case "On":
                return "Вкл.";
            case "Off":
                return "Выкл.";
            // The exact string "On · " becomes "В избранном · ". Longer strings that only start
            // with "On · " reach the template further down, whose output begins with "Вкл. · "
            // instead.
            case "On · ":
                return "В избранном · ";
            case "Home Screen":
                return "Главный экран";
            case "Home Settings":
                // "Home Settings" and "Home Screen" deliberately map to the same Russian heading.
                return "Главный экран";
            case "Home screen memory":
                return "Память главного экрана";
            case "Free memory":
                return "Свободная память";
            case "Automatic":
                return "Автоматически";
            case ", selected":
                return ", выбрано";
            case "Remote Buttons":
                return "Кнопки пульта";
            case "on the shelf, place ":
                return "в избранном, позиция ";
            case "not on the shelf":
                return "не в избранном";
            case "Shelf":
                return "Избранные приложения";
            case "OK adds or removes · ← → change the order":
                return "OK — добавить или убрать · ← → — изменить порядок";
            case "All Apps":
                return "Приложения";
            case "Shortcuts":
                return "Ярлыки";
            case "Media":
                return "Медиа";
            case "Not installed":
                return "Не установлено";
            case "Couldn't search now: ":
                return "Не удалось выполнить поиск: ";
            case "Search":
                return "Найти";
            case "Show results":
                return "Показать результаты";
            case "Couldn't load results.":
                return "Не удалось загрузить результаты.";
            case "See more":
                return "Смотреть ещё";
            case "None yet.":
                return "Пока нет.";
            case "Partly Cloudy":
                return "Переменная облачность";
            case "Quotes widget":
                return "Виджет котировок";
            case "prices from ":
                return "котировки за ";
            case "Screensaver, preview":
                return "Заставка, предпросмотр";
            case "Preview":
                return "Предпросмотр";
            case "Mostly Clear":
            case "Mostly Sunny":
                return "Малооблачно";
            case "Starting…":
                return "Запуск…";
            case "Cloudy":
                return "Облачно";
            case "Language":
                return "Язык";
            case "Crypto":
                return "Криптовалюты";
            case "War & Politics":
                return "Война и политика";
            case "Action & Adventure":
                return "Боевик и приключения";
            case "Age Rating":
                return "Возрастной рейтинг";
            case "Ratings & Reviews":
                return "Оценки и отзывы";
            case "votes":
                return "оценок";
            case "City":
                return "Город";
            case "Temperature":
                return "Температура";
            case "Dollar":
                return "Доллар";
            case "now":
                return "сейчас";
            case "Back":
                return "Назад";
            case "Cancel":
                return "Отмена";
            case "Settings":
                return "Настройки";
            case "Original":
                return "Заводской";
            case "the original home screen":
                return "заводской главный экран";
            case "Couldn't check SelnofenTV Launcher: ":
                return "Не удалось проверить SelnofenTV Launcher: ";
            case "Couldn't turn on SelnofenTV Launcher: ":
                return "Не удалось включить SelnofenTV Launcher: ";
            case "Couldn't go back to the original: ":
                return "Не удалось восстановить заводской режим: ";
            case "TV Settings":
                return "Настройки ТВ";
            case "Original mode, but I couldn't turn back on: ":
                return "Заводской режим, но не удалось включить: ";
            case "Genres":
                return "Жанры";
            case "Connecting…":
                return "Подключение…";
            case "This product uses the TMDB API but is not endorsed or certified by TMDB.":
                return "Продукт использует API TMDB, но не одобрен и не сертифицирован TMDB.";
            // An empty string returns an empty string here, before any prefix or suffix rule is
            // tried.
            case "":
                return "";
            // Any string without an exact match continues to the pattern rules below.
            default: break;
        }
        // Known prefixes are translated separately from the detail text that follows them.
        for (String prefix : new String[] {
            "Couldn't check SelnofenTV Launcher: ",
            "Couldn't turn on SelnofenTV Launcher: ",
            "Couldn't go back to the original: ",
            "Original mode, but I couldn't turn back on: "
        }) if (english.startsWith(prefix)) {
            // The prefix alone always hits its own switch case. The rest of the sentence is
            // translated if it is a known key and otherwise kept as is. For example, "Couldn't
            // check SelnofenTV Launcher: ADB refused the command" becomes "Не удалось проверить
            // SelnofenTV Launcher: ADB отклонил команду". A string equal to a bare prefix is
            // caught by the switch first, so the remainder here is shorter than the input and the
            // recursion ends.
            return text(prefix) + text(english.substring(prefix.length()));
        }
        // The middle text between the fixed start and end is copied verbatim and not parsed as a
        // number.
        if (english.startsWith("SelnofenTV Launcher is on: new home screen and screensaver, ")
            && english.endsWith(" apps turned off.")) {
            String count = english.substring("SelnofenTV Launcher is on: new home screen and screensaver, ".length(),
                english.length() - " apps turned off.".length());
            // The Russian puts the number after a colon ("отключено приложений: 7"), so the noun
            // does not have to agree with it and count is not needed. For example, "…screensaver,
            // 7 apps turned off." becomes "…отключено приложений: 7."
            return "SelnofenTV Launcher включён: новый главный экран и заставка; отключено приложений: "
                + count + ".";
        }
        // The same cut-out-the-middle approach is used: the title count lands after a colon in the
        // Russian. This keeps the plural form fixed, e.g. "On · 40 titles from the TV's apps, 3
        // new ones every hour." becomes "Вкл. · Рекомендаций из приложений телевизора: 40; 3 новых
        // каждый час."
        if (english.startsWith("On · ") && english.endsWith(" titles from the TV's apps, 3 new ones every hour.")) {
            String count = english.substring("On · ".length(), english.length()
                - " titles from the TV's apps, 3 new ones every hour.".length());
            return "Вкл. · Рекомендаций из приложений телевизора: " + count + "; 3 новых каждый час.";
        }
        // The shelf limit is copied verbatim into "до N", which does not inflect with the number.
        // The arrows in the output are written as Unicode escapes of the same characters that
        // appear in the English key.
        if (english.startsWith("OK adds or removes (up to ") && english.endsWith("). ← → change the order.")) {
            String count = english.substring("OK adds or removes (up to ".length(),
                english.length() - "). ← → change the order.".length());
            return "OK — добавить или убрать (до " + count + "). \u2190 \u2192 — изменить порядок.";
        }
        // Whatever precedes " min ago" is kept unchanged, since the abbreviations "мин" and "ч" do
        // not change with the number. For example, "5 min ago" becomes "5 мин назад".
        if (english.endsWith(" min ago")) {
            return english.substring(0, english.length() - " min ago".length()) + " мин назад";
        }
        if (english.endsWith(" h ago")) {
            return english.substring(0, english.length() - " h ago".length()) + " ч назад";
        }
        // Day counts need a noun that agrees with the number, so the leading text is parsed and
        // passed to count.
        if (english.endsWith(" days ago")) {
            try {
                // Long.parseLong does not trim or accept words. Text such as "a few" or a number
                // with extra spaces throws NumberFormatException.
                long days = Long.parseLong(english.substring(0, english.length() - " days ago".length()));
                // For example, "22 days ago" becomes "22 дня назад", "11 days ago" becomes "11
                // дней назад", and "1 days ago" becomes "1 день назад".
                return count(days, "день", "дня", "дней") + " назад";
            } catch (NumberFormatException ignored) {
                // A non-numeric day count is returned entirely in English rather than
                // half-translated.
                return english;
            }
        }
        // No rule applied, so the English text is shown as is.
        return english;
    }
}
