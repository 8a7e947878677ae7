// Stand-in for Google Mobile Ads (not served by any registry) under the shortened names the code calls.
package admob;

/** The gms LoadAdError under its shortened name, as the native ad loader reports it. */
public class LoadAdError extends com.google.android.gms.ads.LoadAdError {

    public LoadAdError(int code) {
        super(code);
    }
}
