/*
 * Maps a netbanking bank code to its icon URL under a fixed base path, translating the codes whose
 * icon file has a different name.
 */
package com.cashfree.pg.ui.hidden.utils;

/**
 * Several constants share one key: pnbr and pnbc both give pnb, and icici and icicic both give
 * icici.
 */
public enum BankImageUrl {

    kotak("kotak"),
    axis("axis"),
    bobr("bob"),
    boi("boi"),
    bom("bom"),
    canara("canara"),
    csb("csb"),
    cbi("cbi"),
    cub("cub"),
    deutsche("deutsche"),
    dbs("dbs"),
    dcbp("dcbp"),
    dhanlakshmi("dhanlakshmi"),
    federal("federal"),
    hdfc("hdfc"),
    icici("icici"),
    idbi("idbi"),
    idfc("idfc"),
    indian("indian"),
    iob("iob"),
    indusind("indusind"),
    jkb("jkb"),
    karnatka("karnatka"),
    karur("karur"),
    lvbr("lvbr"),
    pnsb("pnsb"),
    pnbr("pnb"),
    rbl("rbl"),
    saraswat("saraswat"),
    sib("sib"),
    scb("scb"),
    sbi("sbi"),
    tammerc("tammerc"),
    uco("uco"),
    union("union"),
    yes("yes"),
    bobc("bobcc"),
    dcbc("dcbc"),
    pnbc("pnb"),
    axisc("axisc"),
    dhanc("dhanc"),
    icicic("icici"),
    rblc("rbl"),
    svbc("svbc"),
    equitas("equitas"),
    svcb("svcb"),
    tamcop("tamcop"),
    sbic("sbi"),
    iobc("iob"),
    shivalik("shivalik"),
    bdnr("bdnr"),
    utk("utk"),
    sur("sur"),
    gsb("gsb"),
    hsb("hsb");

    private final String key;

    BankImageUrl(String key) {
        this.key = key;
    }

    /**
     * valueOf needs the exact constant name, so "bobr" yields the bob icon. An unknown code such
     * as "xyz", or a null, throws and falls through to using the key itself as the file name.
     */
    public static String getUrlFromKey(String key) {
        try {
            return "https://payments.pg-vendor.example/order/icons/netbanking/" + BankImageUrl.valueOf(key).key + ".png";
        } catch (Exception e) {
            return "https://payments.pg-vendor.example/order/icons/netbanking/" + key + ".png";
        }
    }
}
