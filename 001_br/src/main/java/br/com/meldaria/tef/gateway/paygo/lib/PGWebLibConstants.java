/*
 * Holds shared constants used through the interface, so any class that implements it or statically
 * imports it gets them by their bare names; interface fields are implicitly public, static and
 * final. The groups are PWMENU and PWGETDAT sizes and codes, PWOPER codes, PWINFO identifiers,
 * PWRET results, PWDAT codes, PWCNF codes and FUNCTION name strings. Each group has its own Java
 * type (int, short, byte, long or String), so a caller must pass a value whose type matches the
 * parameter it fills. The interface holds no state and no methods.
 */
package br.com.meldaria.tef.gateway.paygo.lib;

public interface PGWebLibConstants {

	/**
	 * These sizes are plain int counts. Several groups share a value: the PWGETDAT message and
	 * prompt sizes are all 84, and the mask and initial-value sizes are 41, the same as the
	 * menu-text size. A change to one does not change the others.
	 */
	public final static int PWMENU_MAX_ITENS = 40;
	public final static int PWGETDAT_SZ_PRONPT = 84;
	public final static int PWGETDAT_VSZ_TEXTO_MENU = 41;
	public final static int PWGETDAT_VSZ_VALOR_MENU = 256;
	public final static int PWGETDAT_SZ_MASCARA_CAPTURA = 41;
	public final static int PWGETDAT_SZ_VALOR_INICIAL = 41;
	public final static int PWGETDAT_SZ_MSG_VALIDACAO = 84;
	public final static int PWGETDAT_SZ_MSG_CONFIRMACAO = 84;
	public final static int PWGETDAT_SZ_MSG_DADO_MAIOR = 84;
	public final static int PWGETDAT_SZ_MSG_DADO_MENOR = 84;
	public final static int PWGETDAT_SZ_MSG_PREVIA = 84;
	/**
	 * These three codes take the values 1 to 3 and are a separate set from the PWGETDAT_DATA_TYPE
	 * values below, even though both sets start small.
	 */
	public final static int PWGETDAT_ENTER_CARD_NUMBER = 1;
	public final static int PWGETDAT_READ_CARD = 2;
	public final static int PWGETDAT_READ_CARD_NUMBER = 3;
	/**
	 * The values follow a bit pattern: NUMERIC_ALPHA (3) equals NUMERIC (1) | ALPHA (2).
	 * NUMERIC_ALPHA_SPECIAL (7) also sets the bit with value 4, which has no constant of its own.
	 * Any new combined value should keep this pattern.
	 */
	public final static int PWGETDAT_DATA_TYPE_DEFAULT_VALUE = 0;
	public final static int PWGETDAT_DATA_TYPE_NUMERIC = 1;
	public final static int PWGETDAT_DATA_TYPE_ALPHA = 2;
	public final static int PWGETDAT_DATA_TYPE_NUMERIC_ALPHA = 3;
	public final static int PWGETDAT_DATA_TYPE_NUMERIC_ALPHA_SPECIAL = 7;

	/**
	 * PWOPER codes are int but all fall in the range 0x00 to 0xFF. They form blocks: 0x00 to 0x02,
	 * 0x10 to 0x12, 0x20 to 0x2F, 0x30 to 0x33, then the single values 0x39 and 0xFC to 0xFE.
	 */
	public final static int PWOPER_NULL = 0;
	public final static int PWOPER_INSTALL = 1;
	public final static int PWOPER_PARAMUPD = 2;

	public final static int PWOPER_REPRINT = 0x10;
	public final static int PWOPER_RPTTRUNC = 0x11;
	public final static int PWOPER_RPTDETAIL = 0x12;

	public final static int PWOPER_ADMIN = 0x20;
	public final static int PWOPER_SALE = 0x21;
	public final static int PWOPER_SALEVOID = 0x22;
	public final static int PWOPER_PREPAID = 0x23;
	public final static int PWOPER_CHECKINQ = 0x24;
	public final static int PWOPER_RETBALINQ = 0x25;
	public final static int PWOPER_CRDBALINQ = 0x26;
	public final static int PWOPER_INITIALIZ = 0x27;
	public final static int PWOPER_SETTLEMNT = 0x28;
	public final static int PWOPER_PREAUTH = 0x29;
	public final static int PWOPER_PREAUTVOID = 0x2A;
	public final static int PWOPER_CASHWDRWL = 0x2B;
	public final static int PWOPER_LOCALMAINT = 0x2C;
	public final static int PWOPER_FINANCINQ = 0x2D;
	public final static int PWOPER_ADDRVERIF = 0x2E;
	public final static int PWOPER_SALEPRE = 0x2F;

	public final static int PWOPER_LOYCREDIT = 0x30;
	public final static int PWOPER_LOYCREDVOID = 0x31;
	public final static int PWOPER_LOYDEBIT = 0x32;
	public final static int PWOPER_LOYDEBVOID = 0x33;

	public final static int PWOPER_VOID = 0x39;

	public final static int PWOPER_VERSION = 0xFC;
	public final static int PWOPER_CONFIG = 0xFD;
	public final static int PWOPER_MAINTENANCE = 0xFE;

	/**
	 * PWINFO identifiers are declared short. Each hex literal here must fit in the signed 16-bit
	 * range (at most 0x7FFF), or the assignment will not compile without a cast.
	 */
	public final static short PWINFO_OPERATION = 0x02;
	public final static short PWINFO_POSID = 0x11;
	public final static short PWINFO_AUTNAME = 0x15;
	public final static short PWINFO_AUTVER = 0x16;
	public final static short PWINFO_AUTDEV = 0x17;
	public final static short PWINFO_DESTTCPIP = 0x1B;
	public final static short PWINFO_MERCHCNPJCPF = 0x1C;
	public final static short PWINFO_AUTCAP = 0x24;
	public final static short PWINFO_TOTAMNT = 0x25;
	public final static short PWINFO_CURRENCY = 0x26;
	public final static short PWINFO_CURREXP = 0x27;
	public final static short PWINFO_FISCALREF = 0x28;
	public final static short PWINFO_CARDTYPE = 0x29;
	public final static short PWINFO_PRODUCTNAME = 0x2A;

	public final static short PWINFO_DATETIME = 0x31;
	public final static short PWINFO_REQNUM = 0x32;

	public final static short PWINFO_AUTHSYST = 0x35;
	public final static short PWINFO_VIRTMERCH = 0x36;

	public final static short PWINFO_FINTYPE = 0x3B;
	public final static short PWINFO_INSTALLMENTS = 0x3C;
	public final static short PWINFO_INSTALLMDATE = 0x3D;

	public final static short PWINFO_RESULTMSG = 0x42;
	public final static short PWINFO_CNFREQ = 0x43;

	public final static short PWINFO_AUTLOCREF = 0x44;
	public final static short PWINFO_AUTEXTREF = 0x45;
	public final static short PWINFO_AUTHCODE = 0x46;
	public final static short PWINFO_AUTRESPCODE = 0x47;
	public final static short PWINFO_AUTDATETIME = 0x48;

	public final static short PWINFO_CARDNAME = 0x4B;
	public final static short PWINFO_INSTALLM1AMT = 0x4F;
	public final static short PWINFO_INSTALLMAMNT = 0x50;

	public final static short PWINFO_RCPTFULL = 0x52;
	public final static short PWINFO_RCPTMERCH = 0x53;
	public final static short PWINFO_RCPTCHOLDER = 0x54;
	public final static short PWINFO_RCPTCHSHORT = 0x55;

	public final static short PWINFO_TRNORIGDATE = 0x57;
	public final static short PWINFO_TRNORIGNSU = 0x58;
	public final static short PWINFO_TRNORIGAMNT = 0x60;
	public final static short PWINFO_TRNORIGAUTH = 0x62;

	public final static short PWINFO_PROCESSMSG = 0x6F;
	public final static short PWINFO_TRNORIGREQNUM = 0x72;
	public final static short PWINFO_TRNORIGTIME = 0x73;
	public final static short PWINFO_CNCDSPMSG = 0x74;
	public final static short PWINFO_CNCPPMSG = 0x75;

	public final static short PWINFO_CARDENTMODE = 0xC0;
	public final static short PWINFO_CARDFULLPAN = 0xC1;
	public final static short PWINFO_CARDEXPDATE = 0xC2;
	public final static short PWINFO_CARDPARCPAN = 0xC8;

	public final static short PWINFO_RCPTPRN = 0xF4;
	public final static short PWINFO_AUTHMNGTUSER = 0xF5;
	public final static short PWINFO_AUTHTECHUSER = 0xF6;

	/**
	 * This identifier and the 0x7F block below lie far above the single-byte identifiers before
	 * them. They still fit in a short: 0x1F21 is 7969.
	 */
	public final static short PWINFO_PAYMNTTYPE = 0x1F21;

	/**
	 * The largest value in this block, 0x7F15, is 32533. That is close to the short limit of
	 * 32767, so a new identifier above 0x7FFF would need an explicit (short) cast and would then
	 * be stored as a negative number.
	 */
	public final static short PWINFO_USINGPINPAD = 0x7F01;
	public final static short PWINFO_PPCOMMPORT = 0x7F02;
	public final static short PWINFO_LOCALINFO1 = 0x7F0A;
	public final static short PWINFO_SERVERPND = 0x7F0B;
	public final static short PWINFO_PPINFO = 0x7F15;

	/**
	 * PWRET_OK is the only zero result. Every other PWRET constant is negative and lies between
	 * -2482 and -2596, so checking for a value below zero separates all of them from PWRET_OK.
	 */
	public final static short PWRET_OK = 0;

	public final static short PWRET_INVALIDTRN = -2482;
	public final static short PWRET_NOMANDATORY = -2483;
	public final static short PWRET_PPCOMERR = -2484;
	public final static short PWRET_WRITERR = -2485;
	public final static short PWRET_FALLBACK = -2486;
	public final static short PWRET_DLLNOTINIT = -2487;
	public final static short PWRET_TRNNOTINIT = -2488;
	public final static short PWRET_TIMEOUT = -2490;
	public final static short PWRET_CANCEL = -2491;
	public final static short PWRET_BUFOVFLW = -2492;
	public final static short PWRET_NOTHING = -2493;
	public final static short PWRET_INVCALL = -2494;
	public final static short PWRET_DISPLAY = -2495;
	public final static short PWRET_NODATA = -2496;
	public final static short PWRET_MOREDATA = -2497;
	public final static short PWRET_NOTINST = -2498;
	public final static short PWRET_INVPARAM = -2499;

	public final static short PWRET_SSLCERTERR = -2577;
	public final static short PWRET_PINPADERR = -2580;
	public final static short PWRET_FROMHOST = -2596;

	/**
	 * PWDAT codes are bytes. The literals 0x01 to 0x11 are within the byte range of 127; a code
	 * above 0x7F would need a (byte) cast and would turn negative.
	 */
	public final static byte PWDAT_MENU = 0x01;
	public final static byte PWDAT_TYPED = 0x02;
	public final static byte PWDAT_CARDINF = 0x03;
	public final static byte PWDAT_PPENTRY = 0x05;
	public final static byte PWDAT_PPENCPIN = 0x06;
	public final static byte PWDAT_CARDOFF = 0x09;
	public final static byte PWDAT_CARDONL = 0x0A;
	public final static byte PWDAT_PPCONF = 0x0B;
	public final static byte PWDAT_BARCODE = 0x0C;
	public final static byte PWDAT_PPREMCRD = 0x0D;
	public final static byte PWDAT_USERAUTH = 0x11;

	/**
	 * PWCNF codes are long literals with an L suffix, although every value shown would also fit in
	 * an int. Passing them where an int is expected needs an explicit narrowing cast.
	 */
	public final static long PWCNF_CNF_AUTO = 0x121L;
	public final static long PWCNF_CNF_MANU_AUT = 0x3221L;
	public final static long PWCNF_REV_MANU_AUT = 0x3231L;
	public final static long PWCNF_REV_PRN_AUT = 0x13131L;
	public final static long PWCNF_REV_DISP_AUT = 0x23131L;
	public final static long PWCNF_REV_COMM_AUT = 0x33131L;
	public final static long PWCNF_REV_ABORT = 0x43131L;
	public final static long PWCNF_REV_OTHER_AUT = 0x73131L;
	public final static long PWCNF_REV_PWR_AUT = 0x83131L;
	public final static long PWCNF_REV_FISC_AUT = 0x93131L;

	/**
	 * Each FUNCTION constant holds a name string in the PW_i... form. Code that looks functions up
	 * by name depends on these strings matching exactly, including case.
	 */
	public final static String FUNCTION_INIT = "PW_iInit";
	public final static String FUNCTION_NEW_TRANSAC = "PW_iNewTransac";
	public final static String FUNCTION_EXEC_TRANSAC = "PW_iExecTransac";
	public final static String FUNCTION_ADD_PARAM = "PW_iAddParam";
	public final static String FUNCTION_CONFIRMATION = "PW_iConfirmation";
	public final static String FUNCTION_PINPAD_REMOVE_CARD = "PW_iPPRemoveCard";
	public final static String FUNCTION_PINPAD_EVENT_LOOP = "PW_iPPEventLoop";
	public final static String FUNCTION_PINPAD_GET_RESULT = "PW_iGetResult";
	public final static String FUNCTION_PINPAD_GET_CARD = "PW_iPPGetCard";
	public final static String FUNCTION_PINPAD_GOON_CHIP = "PW_iPPGoOnChip";
	public final static String FUNCTION_PINPAD_FINISH_CHIP = "PW_iPPFinishChip";
	public final static String FUNCTION_PINPAD_CONFIRM_DATA = "PW_iPPConfirmData";
	public final static String FUNCTION_PINPAD_GET_PIN = "PW_iPPGetPIN";
	public final static String FUNCTION_PINPAD_GET_DATA = "PW_iPPGetData";
	public final static String FUNCTION_PINPAD_ABORT = "PW_iPPAbort";

}
