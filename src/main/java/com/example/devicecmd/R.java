package com.example.devicecmd;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_file = 2131165285;
        public static int ic_image = 2131165286;
        public static int spinner_bg = 2131165336;
    }

    public static final class id {
        private id() {}
        public static int btnBatchDownload = 2131230814;
        public static int btnBattGet = 2131230815;
        public static int btnBlufiConfig = 2131230816;
        public static int btnCheckUpdate = 2131230817;
        public static int btnClearLog = 2131230818;
        public static int btnDeleteDevice = 2131230819;
        public static int btnDeleteSelected = 2131230820;
        public static int btnGetInterval = 2131230821;
        public static int btnImgNext = 2131230822;
        public static int btnImgShow = 2131230823;
        public static int btnMqttConnect = 2131230824;
        public static int btnMqttDisconnect = 2131230825;
        public static int btnPickUpload = 2131230826;
        public static int btnRefresh = 2131230827;
        public static int btnSaveDevice = 2131230828;
        public static int btnScan = 2131230829;
        public static int btnScanWifi = 2131230830;
        public static int btnSetInterval = 2131230831;
        public static int btnSleep = 2131230832;
        public static int cbSelect = 2131230835;
        public static int contentScroll = 2131230860;
        public static int etImgName = 2131230902;
        public static int etInterval = 2131230903;
        public static int etLxName = 2131230904;
        public static int etMac = 2131230905;
        public static int etMqttHost = 2131230906;
        public static int etMqttPass = 2131230907;
        public static int etMqttPort = 2131230908;
        public static int etMqttUser = 2131230909;
        public static int etOne = 2131230910;
        public static int etPassword = 2131230911;
        public static int etScreenOrientation = 2131230912;
        public static int etSn = 2131230913;
        public static int etSsid = 2131230914;
        public static int etThree = 2131230915;
        public static int etTwo = 2131230916;
        public static int etUserId = 2131230917;
        public static int ivIcon = 2131230960;
        public static int layoutProgress = 2131230965;
        public static int layoutWifiList = 2131230966;
        public static int lvDevices = 2131230974;
        public static int lvFiles = 2131230975;
        public static int pbSdUsage = 2131231057;
        public static int pbUpload = 2131231058;
        public static int progressBar = 2131231064;
        public static int rvFiles = 2131231077;
        public static int scrollLog = 2131231086;
        public static int spDevices = 2131231113;
        public static int spWifiList = 2131231114;
        public static int tvBattery = 2131231186;
        public static int tvLog = 2131231187;
        public static int tvName = 2131231188;
        public static int tvSdFree = 2131231189;
        public static int tvSdInfo = 2131231190;
        public static int tvSdTotal = 2131231191;
        public static int tvSdUsed = 2131231192;
        public static int tvSize = 2131231193;
        public static int tvStatus = 2131231194;
        public static int tvUploadStatus = 2131231195;
        public static int action_mqtt_set_mac = 2131230789;
        public static int action_mqtt_connect = 2131230786;
        public static int action_mqtt_disconnect = 2131230787;
        public static int action_mqtt_batt_get = 2131230785;
        public static int action_mqtt_file_dl = 2131230788;
        public static int action_check_update = 2131230775;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427357;
        public static int activity_main_v2 = 2131427358;
        public static int activity_blufi_config = 2131427356;
        public static int item_file = 2131427378;
        public static int dialog_triple_input = 2131427376;
        public static int dialog_wifi_config = 2131427377;
        public static int activity_provision = 2131427359;
    }

    public static final class menu {
        private menu() {}
        public static int main_menu = 2131492866;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int btn_clear_log = 2131623968;
        public static int btn_delete_device = 2131623969;
        public static int btn_save_device = 2131623970;
        public static int btn_scan_wifi = 2131623971;
        public static int device_spinner_prompt = 2131623977;
    }
}
