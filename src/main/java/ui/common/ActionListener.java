package ui.common;

import app.article.Issue;

/**
 * Taps on an issue card (ui.cards.DownloadHolder, PairCardHolder, TileHolder). The card decides
 * which one applies from the issue's state and the user's access:
 * onOpen - the cover; onPrimaryAction - the button of a downloaded issue (delete);
 * onPurchase - the button when the user may get the issue (download); onRequest - the button
 * when the user has no access yet; onCancel - the cancel button of a running download.
 */
public interface ActionListener {
    void onOpen(Issue issue);

    void onPrimaryAction(Issue issue);

    void onPurchase(Issue issue);

    void onRequest(Issue issue);

    void onCancel(Issue issue);
}
