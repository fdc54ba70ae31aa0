/*
 * Holds the app's shared constants: command codes, limits and sizes, result and notification
 * codes, action numbers, Android bundle keys, permission and URL request codes, and device-type
 * codes. All of them are static final primitives or string constant expressions, so they are
 * inlined where used and can serve as switch case labels, as DataManager does with MTYPE_BEACON.
 * The same integer often appears in several groups, for example 50 as both NOTIFIE_SERVICEINIT and
 * ACTION_BLE_SCANNER. A value therefore only has meaning together with the field or message that
 * carries it.
 */
package fr.quamedex.patv_mobile.Models;

/**
 * Has only static final fields, so callers read them as CtesWFBL.NAME without needing an instance.
 */
public class CtesWFBL
{
	/**
	 * Detection kinds are numbered from 1, so 0 matches none of them; the two MB_MAX values below
	 * are separate caps for the LR and WF families.
	 */
	public static final int MB_DETECTE_IRRIGATION = 1;
	public static final int MB_DETECTE_RELAIS = 2;
	public static final int MB_DETECTE_PISCINE = 3;
	public static final int MB_MAX_LRXIP = 25;
	public static final int MB_MAX_WFXIP = 8;

	/**
	 * In the first command set, TEST is followed directly by MANUEL_STATION. The _V2 set below
	 * puts TEST_STATION at 2, which shifts every later command up by one: MANUEL_STATION is 2 here
	 * but 3 in V2, and ACQUITTE_STATION is 4 here but 5 in V2. A sender must pick the set that
	 * matches the receiving encoding, because the same integer names different commands in the two
	 * sets.
	 */
	public static final int IRRI_CMD_STOP = 0;
	public static final int IRRI_CMD_TEST = 1;
	public static final int IRRI_CMD_MANUEL_STATION = 2;
	public static final int IRRI_CMD_MANUEL_PROGRAMME = 3;
	public static final int IRRI_CMD_ACQUITTE_STATION = 4;

	// Compatibilité IS codage WFBL
	public static final int IRRI_CMD_STOP_V2 = 0;
	public static final int IRRI_CMD_TEST_V2 = 1;
	/**
	 * This entry has no counterpart in the first set, and it is the one that shifts the codes
	 * after it.
	 */
	public static final int IRRI_CMD_TEST_STATION_V2 = 2;
	public static final int IRRI_CMD_MANUEL_STATION_V2 = 3;
	public static final int IRRI_CMD_MANUEL_PROGRAMME_V2 = 4;
	public static final int IRRI_CMD_ACQUITTE_STATION_V2 = 5;


	public static final int IRRI_MAX_START_TIME = 8;
	/**
	 * Misting states run from 1 to 3 with no 0, so a zero-initialised state field matches none of
	 * them. Relay lines use 0 to 2 instead, so OFF is 2 for misting but 0 for a relay line.
	 */
	public static final int IRRI_MISTING_STATEON = 1;
	public static final int IRRI_MISTING_STATEOFF = 2;
	public static final int IRRI_MISTING_STATEAUTO = 3;
	public static final int IRRI_MISTING_MININTERVAL = 30;
	public static final int IRRI_MAX_MISTING_STARTEND = 8;
	public static final int IRRI_MISTING_MINSPAN = 5;

	/**
	 * IRRI_OFF_PERMANENT (255) and IRRI_ON (0) sit at the two ends of the unsigned byte range.
	 */
	public static final int IRRI_OFF_PERMANENT = 255;  // StatAutoOff
	/**
	 * 127 is binary 1111111, seven set bits, while 254 is binary 11111110, the same seven bits
	 * shifted left by one. The two "all days" encodings differ only by that shift, so a mask must
	 * be converted when it moves between the base form and the WFBL form.
	 */
	public static final int IRRI_ALL_JRSPERSO_DANS_BASE = 127;   // HexAllDays
	public static final int IRRI_ALL_JRSPERSO_DANS_WFBL = 254;  	// HexAllDaysCycle

	public static final int IRRI_ON = 0; // StatAutoOn
	public static final int IRRI_MAX_RAINDELAY = 15;

	/**
	 * 1440 equals 24 × 60, the number of minutes in one day, the same figure used for
	 * POOL_WINDOW_TIME_MAXONEDAY and REL_TIME_MAXONEDAY.
	 */
	public static final int IRRI_MAX_MINSTARTTIME = 1440;
	public static final int TAILLE_NOMPROGRAMME = 31;

	/**
	 * IRRI_MAX_PGMES is 3, while IRRI_MAX_PGMES_HTTPV2 and IRRI_MAX_PGMES_V5 are 12 each. An array
	 * or loop sized by one of these will not cover the range of the others.
	 */
	public static final int IRRI_MAX_PGMES = 3;
	public static final int IRRI_MAX_STATIONS_IP = 6;
	/**
	 * IS units allow twice as many stations as IP units (12 against 6).
	 */
	public static final int IRRI_MAX_STATIONS_IS = 12;

	public static final int MAX_SENSORS = 5;

	public static final int MAX_BATTERIE_LEVEL = 5;
	public static final int MAX_RSSI_LEVEL = 4;

	// Nombre max de sorties
	public static final int MAX_OUTPUTS = 3;

	// Nombre max de programmes
	public static final int MAX_PGMES = 3;

	public static final int TAILLE_SZNOMSTATIONWF = 12;
	public static final int TAILLE_SZNOMSTATIONBL = 12;
	public static final int TAILLE_SZNOMBL = 15;
	public static final int TAILLE_SZNOMWF = 32;
	public static final int TAILLE_SZNOWFIP = 15;


	/**
	 * Result codes 0 to 5 are the IRLT success and interruption values, and the IECHEC failure
	 * codes below start at 10. In this file, every result of 10 or more is an IECHEC code.
	 */
	public static final int MIPXTYPE_POOLTECH = 1;
	public static final int IRLT_INDEFINI = 0;
	public static final int IRLT_SUCCES = 1;
	public static final int IRLT_INTERROMPU = 2;
	public static final int IRLT_SUCCES_IN_DFU = 3;
	public static final int IRLT_SUCCES_IN_I = 4;
	public static final int IRLT_SUCCES_IN_N = 5;

	public static final int IECHEC_INDEFINI = 10;

	public static final int IECHEC_STARTCODE = 10;

	public static final int IECHEC_HRSTPS = 11;

	public static final int IECHEC_CHECKSUM = 12;

	public static final int IECHEC_PBACTION = 13;

	public static final int IECHEC_PBPRODUIT = 14;

	public static final int IECHEC_PBLIAISON = 15;

	public static final int IECHEC_INITSERVICE = 16;

	public static final int IECHEC_PBNACK = 17;

	public static final int IECHEC_CODAGE_XML = 18;

	public static final int IECHEC_CODAGE_HTTP = 19;


	// Notification
	public static final int NOTIFIE_NEW_DEVICE = 1;
	public static final int NOTIFIE_OLD_DEVICE = 2;
	public static final int NOTIFIE_SERVICEINIT = 50;
	public static final int NOTIFIE_CONNEXION_DECONNEXION = 51;
	public static final int NOTIFIE_DEBUT_SSACTION = 52;
	public static final int NOTIFIE_FIN_SSACTION = 53;

	// Actions
	public static final int ACTION_IND = 0;
	public static final int ACTION_TB = 1;
	public static final int ACTION_IDENTIFIE = 2;
	public static final int ACTION_MAH = 3;
	public static final int ACTION_PAIRING_MODE = 4;
	public static final int ACTION_FETCH_PHONE_NUMBER = 5;
	public static final int ACTION_NETWORK_SEARCH = 1;
	public static final int ACTION_SYNCHRONIZATION = 0;
	public static final int ACTION_SCANNING_MODE = 6;
	public static final int ACTION_REBOOT = 3;

	// Service scan bluetooth
	public static final int ACTION_BLE_SCANNER =  50;
	public static final int ACTION_BLE_DFUSCAN =  51;
	public static final int ACTION_BLE_LITCLESECURITE =  52;
	public static final int ACTION_BLE_PASSAGEBOOTLOADER =  53;
	public static final int ACTION_BLE_FIN_MODE_INSTALL =  54;
	public static final int ACTION_BLE_DEBUT_INSTALLATION =  55;
	public static final int ACTION_BLE_FIN_INSTALLATION =  56;

	// Notifications
	public static final int NOTIFICATION_SERVICE_DNSSD =  9;
	public static final int NOTIFICATION_END_DNSSD =  10;
	public static final int NOTIFICATION_END_SCANXML=  11;
	public static final int NOTIFICATION_END_WORKURL=  12;


	// Keys
	public static final String INBUNDLE_IHARD = "fr.solem.wfblbases.cteswfbl" + ".ihard";
	public static final String INBUNDLE_VSOFT = "fr.solem.wfblbases.cteswfbl" + ".vsoft";
	public static final String INBUNDLE_NBOUT = "fr.solem.wfblbases.cteswfbl" + ".nbout";
	public static final String INBUNDLE_MID = "fr.solem.wfblbases.cteswfbl" + ".mid";
	public static final String INBUNDLE_NAME = "fr.solem.wfblbases.cteswfbl" + ".name";
	public static final String INBUNDLE_TYPE = "fr.solem.wfblbases.cteswfbl" + ".type";
	public static final String INBUNDLE_SSID = "fr.solem.wfblbases.cteswfbl" + ".ssid";
	public static final String INBUNDLE_MADRESSE = "fr.solem.wfblbases.cteswfbl" + ".madresse";
	public static final String INBUNDLE_ADRESSEIP = "fr.solem.wfblbases.cteswfbl" + ".adresseip";
	public static final String INBUNDLE_RSSI = "fr.solem.wfblbases.cteswfbl" + ".rssi";
	public static final String INBUNDLE_IN_INST = "fr.solem.wfblbases.cteswfbl" + ".ininstall";
	public static final String INBUNDLE_IN_DFU = "fr.solem.wfblbases.cteswfbl" + ".indfu";
	public static final String INBUNDLE_ADVERTISED = "fr.solem.wfblbases.cteswfbl" + ".advertised";
	public static final String INBUNDLE_BLEDEVICE = "fr.solem.wfblbases.cteswfbl" + ".bledevice";
	public static final String INBUNDLE_MSN = "fr.solem.wfblbases.cteswfbl" + ".msn";

	// KEY broadcast notification
	public static final String INBUNDLE_NOTIFICATION_CODE_RESULTAT = "fr.solem.wfblbases.cteswfbl" + ".resultat";
	public static final String INBUNDLE_NOTIFICATION_FONCTION = "fr.solem.wfblbases.cteswfbl" + ".fonction";
	public static final String INBUNDLE_NOTIFICATION_PARAMETRE = "fr.solem.wfblbases.cteswfbl" + ".parametre";
	public static final String INBUNDLE_NOTIFICATION_MSN = "fr.solem.wfblbases.cteswfbl" + ".msn";
	public static final String INBUNDLE_NOTIFICATION_DEVICE = "fr.solem.wfblbases.cteswfbl" + ".bledevice";
	public static final String INBUNDLE_NOTIFICATION_URL_ACTION = "fr.solem.wfblbases.cteswfbl" + ".urlaction";

	// Longueur de nom
	public static final int NAME_MAX_LENGTH = 31;
	public static final int INPUT_NAME_MAX_LENGTH = 32;
	public static final int INPUT_FUNCTION_MAX_LENGTH = 20;

	public static final int AGRI_CMD_MANUAL_PROGRAM = 2;
	public static final int AGRI_MAX_WINDOWS = 4;
	/**
	 * -1 lies outside the 0 to 1440 span of valid window times, so an unused window cannot be
	 * mistaken for a real time.
	 */
	public static final int POOL_WINDOW_TIME_UNUSED = -1;
	public static final int POOL_WINDOW_TIME_MAXONEDAY = 1440;

	/**
	 * These are three distinct integers. When used as request codes, their distinctness lets a
	 * result handler tell apart which request answered.
	 */
	public static final int MY_PERMISSIONS_REQUEST = 123;
	public static final int DFU_PERMISSIONS_REQUEST = 124;
	public static final int BLUETOOTH_SCAN_PERMISSIONS_REQUEST = 125;
	/**
	 * Holds a bare host name with no scheme or path, so callers must build the full address around
	 * it.
	 */
	public static final String URL_SERVEUR = "api.controller-maker.example";
	/**
	 * URL codes are grouped by tens: 1 to 5, 10 to 12 for irrigation, 20 to 22 for relays, 30 to
	 * 31, and 40 to 44. The numeric order does not follow the declaration order, for example
	 * URL_RELAYCFG is 20 and URL_CONFIG is 41.
	 */
	public static final int URL_LISTE_ID = 1;
	public static final int URL_INFORMATION = 2;
	public static final int URL_INSTALLATION = 3;
	public static final int URL_ABORTINST = 4;
	public static final int URL_OTAFU = 5;
	public static final int URL_INVENTORY = 30;
	public static final int URL_DETECTION = 31;
	public static final int URL_IRRISTATE = 10;
	public static final int URL_IRRICONTROL = 11;
	public static final int URL_IRRICFG = 12;
	public static final int URL_RELAYSTATE = 21;
	public static final int URL_RELAYCONTROL = 22;
	public static final int URL_RELAYCFG = 20;
	public static final int URL_PROGRAMS = 40;
	public static final int URL_STATUS = 42;
	public static final int URL_CONFIG = 41;
	public static final int URL_MANUAL = 43;
	public static final int URL_VALUES = 44;

	/**
	 * A fixed IPv4 literal kept as a string, not a name that needs resolving.
	 */
	public static final String ADDRESSE_INSTALLATION = "192.168.240.1";

	/**
	 * Date-time patterns with the literal T quoted. The V2 pattern adds a zone-offset field after
	 * the seconds, so strings in the first form carry no offset.
	 */
	public static final String SZ_FORMAT_DATEHEURE = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String SZ_FORMAT_DATEHEURE_V2 = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";


	public static final int TAILLE_SZNOMSTATION_V5 = 31;
	public static final int TAILLE_NOMPRODUITV6 = 31;
	/**
	 * Unlike pool windows, which mark an unused time with -1, relay times mark it with 1440, the
	 * same value as the one-day maximum.
	 */
	public static final int REL_TIME_UNUSED = 1440;
	public static final int REL_TIME_MAXONEDAY = 1440;
	/**
	 * Written as three colon-separated hex bytes. Any comparison with an address must agree on
	 * separators, as DataManager's address matching does by stripping colons from both sides.
	 */
	public static final String OUI_SOLEM_BLE = "C8:B9:61";
	public static final String OUI_SOLEM_WIFI = "58:B9:61";
	public static final int MODE_AP = 0;
	public static final int REL_TAILLE_SZNOMLIGNEBL = 15;
	public static final int REL_TAILLE_SZNOMLIGNEWF = 16;
	public static final int TAILLE_SZADCNXWEB = 64;
	// Nb max Relais
	public static final int REL_MAX_SLOTS = 8;
	public static final int REL_MAX_LIGNES = 4;
	// Details de chaque ligne
	public static final int PRG_STATE_OFF = 0;
	public static final int PRG_STATE_MAN = 1;
	public static final int PRG_STATE_AUTO = 2;
	public static final int PRG_STATE_AUTO_RANDOM = 3;
	public static final int REL_LINE_STATEOFF = 0;
	public static final int REL_LINE_STATEON = 1;
	public static final int REL_LINE_STATEAUTO = 2;
	// Configuration push Boutton
	public static final int REL_LINE_ORIGINE_MANUAL = 0;
	public static final int REL_LINE_ORIGINE_CONFIGURATION = 1;
	// Programmes
	public static final int IRRI_PGM_CYCLE_PERSONNALISE = 0;
	public static final int IRRI_PGM_CYCLE_JOURSPAIRS = 1;
	public static final int IRRI_PGM_CYCLE_JOURSIMPAIRS = 2;
	public static final int IRRI_PGM_CYCLE_JOURSIMPAIRS31 = 3;
	public static final int IRRI_PGM_CYCLE_PERIODIQUE = 4;
	/**
	 * Program kinds start at 1, leaving 0 unassigned.
	 */
	public static final int PRG_IRRI = 1;
	public static final int PRG_ECL = 2;
	public static final int PRG_BRUMI = 3;
	// URL paramètres LR
	public static final int AGRI_MAX_PGRME_HTTPV2  = 6;
	public static final int IRRI_MAX_PGMES_HTTPV2  = 12;
	public static final int IRRI_MAX_PGMES_V5  = 12;

	// Modems
	public static final int MTYPE_WFMB_EU =  0x01;
	public static final int MTYPE_WFMB_US = 0x09;
	public static final int MTYPE_LRMB_EU = 0x05;
	public static final int MTYPE_LRMB_US =   0x0D;
	public static final int MTYPE_LRMB_10_EU = 0x10;
	public static final int MTYPE_LRMB_10_US = 0x11;
	public static final int MTYPE_LRMB_30_EU = 0x13;
	public static final int MTYPE_LRMB_30_US = 0x14;
	// Sondes
	public static final int MTYPE_WFIS =      0x12;
	public static final int MTYPE_LRIS_US =  0x2E;
	public static final int MTYPE_LRIS_EU =  0x26;
	public static final int MTYPE_WFIP_US =  0xFA;
	public static final int MTYPE_WFIP_EU =   0xF2;
	public static final int MTYPE_LRIP_WAN = 0x1A;
	public static final int MTYPE_LRIP_US =   0xEE;
	public static final int MTYPE_LRIP_EU =   0xE6;
	public static final int MTYPE_IPX =     0xFD;
	// Controleur d'irrigation
	public static final int MTYPE_LRBSTCOMPACT_EU =  0x06;
	public static final int MTYPE_LR_BST_25_US =    0x0C;
	public static final int MTYPE_LR_BST_25_EU =     0x08;
	public static final int MTYPE_LR_BST_AUTONOMOUS_US = 0x0E;
	public static final int MTYPE_LR_BST_AUTONOMOUS_EU =  0x0F;
	// Controleur détendeur
	public static final int MTYPE_LRPG_EU = 0x19;
	// Controleur de piscine
	public static final int MTYPE_LRPC_EU = 0x15;
	// Controleur de relais
	public static final int MTYPE_LRPR_US = 0x1E;
	public static final int MTYPE_LRPR_EU = 0x1D;
	// Outillage nomade
	public static final int MTYPE_BLOL = 0x42;
	public static final int MTYPE_LROL_US = 0x4F;
	public static final int MTYPE_LROL_EU =  0x47;
	public static final int MTYPE_BLAG = 0x62;
	public static final int MTYPE_LRAG_US =  0x6E;
	public static final int MTYPE_LRAG_EU =  0x66;
	// Divers
	public static final int MTYPE_LRMPC_EU = 0x97;
	public static final int MTYPE_LRMAS_EU =    0x94;
	public static final int MTYPE_WFOL =       0x43;
	public static final int MTYPE_LRMS_US =  0x7C;
	public static final int MTYPE_LRMS_EU =   0x74;
	public static final int MTYPE_JORO = 0xB2;
	public static final int MTYPE_SMART_IS = 0xA2;
	public static final int MTYPE_TAGGY = 0xFE;
	public static final int MTYPE_BLIP = 0xE2;
	public static final int MTYPE_BLIP2 = 0xE22;
	/**
	 * createConnectedObjectWithManufacturerType maps exactly this value to a Beacon. Since
	 * MTYPE_WFMB_EU is also 0x01, a type of 1 always yields a Beacon there.
	 */
	public static final int MTYPE_BEACON = 0x01;
	public static final int MTYPE_BLNR = 0x52;
	public static final int MTYPE_BLIS = 0x22;
	public static final int MTYPE_LRIP_FL_US = 0xDE;
	public static final int MTYPE_LRIP_FL_EU = 0xD6;
	public static final int MTYPE_LRFL_US = 0x7E;
	public static final int MTYPE_LRFL_EU = 0x75;

}
