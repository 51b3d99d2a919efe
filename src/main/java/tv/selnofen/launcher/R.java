package tv.selnofen.launcher;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}
        public static int dream_alone = 2130903040;
        public static int dream_in_home = 2130903041;
    }

    public static final class color {
        private color() {}
        public static int home_background = 2130968585;
        public static int selnofen_menu_button_text = 2130968586;
        public static int selnofen_player_button_tint = 2130968587;
    }

    public static final class dimen {
        private dimen() {}
        public static int exo_styled_progress_margin_bottom = 2131034152;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 2131099648;
        public static int coin_btc = 2131099649;
        public static int coin_eth = 2131099650;
        public static int coin_sol = 2131099651;
        public static int coin_usdt = 2131099652;
        public static int icon = 2131099734;
        public static int selnofen_menu_button = 2131099735;
        public static int selnofen_menu_focus = 2131099736;
        public static int selnofen_menu_panel = 2131099737;
        public static int selnofen_player_button = 2131099738;
        public static int selnofen_player_parity_scrim = 2131099739;
        public static int selnofen_player_scrim = 2131099740;
        public static int selnofen_subtitle_sync = 2131099741;
        public static int selnofen_subtitle_tune = 2131099742;
    }

    public static final class id {
        private id() {}
        public static int selnofen_player_action_label = 2131230836;
        public static int selnofen_player_aspect = 2131230837;
        public static int selnofen_player_chapters = 2131230838;
        public static int selnofen_player_close = 2131230839;
        public static int selnofen_player_ends = 2131230840;
        public static int selnofen_player_episodes = 2131230841;
        public static int selnofen_player_grab = 2131230842;
        public static int selnofen_player_info = 2131230843;
        public static int selnofen_player_metadata = 2131230844;
        public static int selnofen_player_next = 2131230845;
        public static int selnofen_player_previous = 2131230846;
        public static int selnofen_player_quality = 2131230847;
        public static int selnofen_player_restart = 2131230848;
        public static int selnofen_player_segments = 2131230849;
        public static int selnofen_player_settings = 2131230850;
        public static int selnofen_player_sleep = 2131230851;
        public static int selnofen_player_sources = 2131230852;
        public static int selnofen_player_speed = 2131230853;
        public static int selnofen_player_title = 2131230854;
        public static int selnofen_subtitle_settings = 2131230855;
        public static int selnofen_subtitle_sync = 2131230856;
        public static int selnofen_subtitles = 2131230857;
    }

    public static final class layout {
        private layout() {}
        public static int selnofen_player_controls = 2131361803;
        public static int selnofen_player_parity_controls = 2131361804;
        public static int selnofen_player_parity_view = 2131361805;
        public static int selnofen_player_view = 2131361806;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558400;
        public static int home_activate_confirm = 2131558453;
        public static int home_activate_disable_confirm = 2131558454;
        public static int home_activated = 2131558455;
        public static int home_active = 2131558456;
        public static int home_check_connection = 2131558457;
        public static int home_connecting = 2131558458;
        public static int home_connection_failed = 2131558459;
        public static int home_connection_ready = 2131558460;
        public static int home_debug_port = 2131558461;
        public static int home_developer_settings = 2131558462;
        public static int home_disable_optional = 2131558463;
        public static int home_done = 2131558464;
        public static int home_good_afternoon = 2131558465;
        public static int home_good_evening = 2131558466;
        public static int home_good_morning = 2131558467;
        public static int home_guided_setup = 2131558468;
        public static int home_invalid_port = 2131558469;
        public static int home_local_activate = 2131558470;
        public static int home_local_help = 2131558471;
        public static int home_not_active = 2131558472;
        public static int home_restore = 2131558473;
        public static int home_restore_confirm = 2131558474;
        public static int home_restored = 2131558475;
        public static int home_settings_unavailable = 2131558476;
        public static int home_setup_help = 2131558477;
        public static int home_setup_title = 2131558478;
        public static int home_system_choose = 2131558479;
        public static int home_system_settings = 2131558480;
        public static int licenses_hint = 2131558481;
        public static int licenses_title = 2131558482;
        public static int login_account_title = 2131558483;
        public static int login_account_unavailable = 2131558484;
        public static int login_code_failed = 2131558485;
        public static int login_connected = 2131558486;
        public static int login_connecting_selnofen = 2131558487;
        public static int login_creating = 2131558488;
        public static int login_home_setup = 2131558489;
        public static int login_link_selnofen = 2131558490;
        public static int login_link_tmdb = 2131558491;
        public static int login_new_code = 2131558492;
        public static int login_qr_description = 2131558493;
        public static int login_ready_help = 2131558494;
        public static int login_refresh = 2131558495;
        public static int login_required = 2131558496;
        public static int login_retry = 2131558497;
        public static int login_scan_help = 2131558498;
        public static int login_server_update = 2131558499;
        public static int login_session_expired = 2131558500;
        public static int login_sign_out = 2131558501;
        public static int login_sign_out_confirm = 2131558502;
        public static int login_start = 2131558503;
        public static int login_status_connected = 2131558504;
        public static int login_status_sign_in = 2131558505;
        public static int login_storage_failed = 2131558506;
        public static int login_supporter_required = 2131558507;
        public static int login_sync_failed = 2131558508;
        public static int login_sync_help = 2131558509;
        public static int login_title = 2131558510;
        public static int login_tmdb_advanced = 2131558511;
        public static int login_tmdb_managed = 2131558512;
        public static int login_tv_settings = 2131558513;
        public static int login_tv_settings_missing = 2131558514;
        public static int remote_key_service = 2131558515;
        public static int tmdb_account = 2131558517;
        public static int tmdb_configured = 2131558518;
        public static int tmdb_done = 2131558519;
        public static int tmdb_invalid_input = 2131558520;
        public static int tmdb_key_hint = 2131558521;
        public static int tmdb_not_configured = 2131558522;
        public static int tmdb_remove = 2131558523;
        public static int tmdb_remove_help = 2131558524;
        public static int tmdb_retry = 2131558525;
        public static int tmdb_save = 2131558526;
        public static int tmdb_saved = 2131558527;
        public static int tmdb_services_empty = 2131558528;
        public static int tmdb_services_error = 2131558529;
        public static int tmdb_services_help = 2131558530;
        public static int tmdb_setup_help = 2131558531;
        public static int tmdb_setup_title = 2131558532;
        public static int tmdb_validating = 2131558533;
        public static int tmdb_validation_failed = 2131558534;
        public static int where_to_watch_title = 2131558535;
    }

    public static final class style {
        private style() {}
        public static int Selnofen_Home = 2131623968;
        public static int Selnofen_MenuButton = 2131623969;
        public static int Selnofen_MenuDialog = 2131623970;
        public static int Selnofen_PlayerButton = 2131623971;
        public static int Selnofen_PlayerMenu = 2131623972;
    }

    public static final class xml {
        private xml() {}
        public static int remote_key_service = 2131755008;
    }
}
