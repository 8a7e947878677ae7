// Stand-in for Google UMP consent (not served by any registry) under the shortened names the code calls.
package v4;

/** FormError: a() is the error code. */
public class e_2 {
    private final int errorCode;

    public e_2(int errorCode) {
        this.errorCode = errorCode;
    }

    public int a() {
        return errorCode;
    }
}
