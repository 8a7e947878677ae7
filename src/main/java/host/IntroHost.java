package host;

/**
 * A screen that handles the back navigation itself (BaseActivity.onNavigateBack hands it over).
 */
public interface IntroHost {
    void onBackNavigation();
}
