package mx.rallato.business;

public final class R {

    private R() {
	}

    public static final class drawable {
	    private drawable() {
		}
		public static int frozenat = 0x7f080076;
	}

	public static final class string {
	    private string() {
		}
		public static int frozenat_asset_statements = 0x7f0e0041;
		public static int gcm_defaultSenderId = 0x7f0e0042;
		public static int google_api_key = 0x7f0e0046;
		public static int google_app_id = 0x7f0e0047;
		public static int project_id = 0x7f0e0048;
	}

	public static final class xml {
	    private xml() {
		}
		public static int android_update_paths = 0x7f110000;
		public static int data_extraction_rules = 0x7f110001;
	}
}
