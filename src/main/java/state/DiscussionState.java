package state;

import app.cnc.ApiResponse;

/**
 * State of a screen's content load or of a pending request, observed through LiveData. Callers
 * tell the states apart with instanceof on the nested classes:
 * loading() LoadingState, refreshing() RefreshingState (also a RefreshLoadingState), idle()/success()
 * EmptyState (content shown / request done), busy()/exists() BusyState (nothing to show / the
 * other outcome), error(..) ErrorState. ProgressState is a LoadingState with a visible progress
 * header (first load of a discussion).
 */
public class DiscussionState {

    public static class LoadingState extends DiscussionState {
    }

    public static class ProgressState extends LoadingState {
    }

    public static class RefreshLoadingState extends DiscussionState {
    }

    public static class RefreshingState extends RefreshLoadingState {
    }

    public static class EmptyState extends DiscussionState {
    }

    public static class BusyState extends DiscussionState {
    }

    /** The code is read under three names; all hold the same value. */
    public static class ErrorState extends DiscussionState {
        public final int code;
        public final int errorCode;
        public final int error;
        public final String message;

        public ErrorState(int code, String message) {
            this.code = code;
            this.errorCode = code;
            this.error = code;
            this.message = message;
        }
    }

    public static DiscussionState loading() {
        return new LoadingState();
    }

    public static DiscussionState refreshing() {
        return new RefreshingState();
    }

    public static DiscussionState idle() {
        return new EmptyState();
    }

    public static DiscussionState success() {
        return new EmptyState();
    }

    public static DiscussionState busy() {
        return new BusyState();
    }

    public static DiscussionState exists() {
        return new BusyState();
    }

    public static DiscussionState error() {
        return new ErrorState(ApiResponse.HTTP_CALL_FAILED, null);
    }

    public static DiscussionState error(int code, String message) {
        return new ErrorState(code, message);
    }

    /** A successful response gives success(), any other its status code and message. */
    public static DiscussionState fromResponse(ApiResponse response) {
        if (response.isSuccess()) {
            return success();
        }
        return error(response.getStatusCode(), response.getMessage());
    }
}
