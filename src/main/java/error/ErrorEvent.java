/*
 * Wraps one enum constant, a message and an optional cause; the nested enums are the kind sets,
 * and callers tell errors apart by the constant's name, which getCode and getErrorType both return
 * unchanged.
 */
package error;

/**
 * An error published through the status stores: its kind (one constant of the nested enums), a
 * message for the user and, where there is one, the exception behind it.
 */
public class ErrorEvent<T extends Enum<T>> {
    private final T kind;
    private final String errorMessage;
    private final Throwable cause;

    /**
     * Leaves the cause null.
     */
    public ErrorEvent(T kind, String errorMessage) {
        this(kind, errorMessage, null);
    }

    public ErrorEvent(T kind, String errorMessage, Throwable cause) {
        this.kind = kind;
        this.errorMessage = errorMessage;
        this.cause = cause;
    }

    /** The kind's constant name, e.g. "NODEVICEFOUNDERROR". */
    public String getCode() {
        // Uses the constant's name exactly as declared, so GeneralErrorKind gives "UnknownError"
        // in mixed case while the other kinds are upper case; a null kind makes this throw
        // NullPointerException.
        return kind.name();
    }

    /**
     * Same string as getCode, under a second name.
     */
    public String getErrorType() {
        return getCode();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public enum CommunicationErrorKind {
        BLUETOOTHUNSUPPORTEDERROR, COMMUNICATIONERROR, CONNECTIONERROR, INVALIDDEVICESTATEERROR, NODEVICEFOUNDERROR
    }

    public enum GeneralErrorKind {
        UnknownError
    }

    /**
     * Several enums share constant names, e.g. UNKNOWN, so a code alone does not tell which enum
     * it came from.
     */
    public enum TransferErrorKind {
        UNKNOWN, UNREGISTEREDASSETERROR, LICENSINGERROR, INVALIDASSETERROR, INSUFFICIENTFUNDSERROR, TIMEOUTERROR,
        FUNDSTRANSFERERROR, TRANSFERINPROGRESSERROR, PINVALIDATIONERROR, PERTRANSACTIONLIMITEXCEEDERROR,
        SINGLEANDDAILYTRANSACTIONLIMITEXCEEDERROR, DAILYTRANSACTIONLIMITEXCEEDERROR, INVALIDPINERROR,
        INVALIDPINLASTATTEMPTERROR, ACCOUNTLOCKEDERROR, ACCOUNTBANNEDERROR, PINERROR, MISSINGPINERROR,
        ANOTHERPINVALIDATIONINPROGRESSERROR
    }

    public enum SessionErrorKind {
        UNKNOWN, SESSIONCREATIONERROR, INVALIDCARDERROR, SESSIONCREATIONNOACKERROR, AUTHENTICATIONERROR,
        DIGITALCARDSIGNATUREFAILEDERROR, ENCRYPTEDKEYSSIGNATUREFAILEDERROR, DIGITALCARDEXPIREDERROR,
        DIGITALCARDNOTRECEIVEDERROR, ACCOUNTNUMBERNOTMATCHEDERROR, SESSIONENDINGERROR
    }

    public enum SessionStartErrorKind {
        UNKNOWN
    }

    public enum ErrorKind {
        UNKNOWN
    }
}
