package kd.fi.gl.enums;

/**
 * Account type of a book type (bd_accountbookstype.accounttype).
 */
public enum AccountBooksType {

    /** Main book. */
    MAIN_BOOK("1");

    /**
     * The code stored in accounttype, which is compared as text.
     */
    private final String value;

    AccountBooksType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
