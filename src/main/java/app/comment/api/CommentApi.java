/*
 * Declares a Retrofit HTTP service for comments and commenters. Each method sends a POST with a
 * string body to a fixed relative path, puts the caller's value in the Origin header, and returns
 * a Call with a String response. The nested helper class wraps each method so that, when a bit
 * mask asks for it, the Origin value is built from YoModel's root domain.
 */
package app.comment.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import yo.lib.mp.model.YoModel;

public interface CommentApi {

    /**
     * The path is relative, so Retrofit resolves it against the base URL the service was built
     * with; the Origin header does not change which host is called.
     */
    @POST("comment/subtreelist")
    Call<String> subTreeCommentList(@Header("Origin") String commentServer, @Body String subTreeRequestBodyJson);

    @POST("commenter/melraRel")
    Call<String> melraRel(@Header("Origin") String commentServerUrl, @Body String body);

    @POST("commenter/self")
    Call<String> self(@Header("Origin") String commentServerUrl, @Body String body);

    @POST("comment/new")
    Call<String> newComment(@Header("Origin") String commentServerUrl, @Body String body);

    @POST("commenter/block")
    Call<String> blockCommenter(@Header("Origin") String commentServerUrl, @Body String body);

    @POST("commenter/unblock")
    Call<String> unblockCommenter(@Header("Origin") String commentServerUrl, @Body String body);

    /**
     * As with every method here, the returned Call sends nothing until it is executed or enqueued.
     */
    @POST("comment/context")
    Call<String> context(@Header("Origin") String commentServerUrl, @Body String body);

    @POST("comment/delete")
    Call<String> deleteComment(@Header("Origin") String commentServerUrl, @Body String body);


    // Default-argument helpers: bit 0 of the mask selects the default Origin header.
    abstract class CommentApiDefaults {

        public static Call subTreeCommentList$default(CommentApi commentApi, String commentServerUrl, String body, int mask, Object superCallMarker) {
            // Any non-null marker fails at once with UnsupportedOperationException before the
            // interface method is called, so callers pass null.
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
            } else if ((mask & 1) != 0) {
                // The root domain is read on every call rather than cached, so it follows whatever
                // YoModel returns at that moment.
                commentServerUrl = "http://landscape." + YoModel.getRootDomain();
            }
            // The body is passed through unchanged in both cases.
            return commentApi.subTreeCommentList(commentServerUrl, body);
        }

        /**
         * Same mask and marker handling as above, delegating to melraRel.
         */
        public static Call melraRel$default(CommentApi commentApi, String commentServerUrl, String body, int mask, Object superCallMarker) {
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: melraRel");
            } else if ((mask & 1) != 0) {
                commentServerUrl = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.melraRel(commentServerUrl, body);
        }

        /**
         * Same mask and marker handling, delegating to self.
         */
        public static Call self$default(CommentApi commentApi, String commentServerUrl, String body, int mask, Object superCallMarker) {
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
            } else if ((mask & 1) != 0) {
                commentServerUrl = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.self(commentServerUrl, body);
        }

        /**
         * Same pattern, delegating to newComment with the chosen Origin.
         */
        public static Call newComment$default(CommentApi commentApi, String commentServerUrl, String body, int mask, Object superCallMarker) {
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
            } else if ((mask & 1) != 0) {
                commentServerUrl = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.newComment(commentServerUrl, body);
        }

        /**
         * Same pattern, delegating to blockCommenter with the chosen Origin.
         */
        public static Call blockCommenter$default(CommentApi commentApi, String commentServerUrl, String body, int mask, Object superCallMarker) {
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockCommenter");
            } else if ((mask & 1) != 0) {
                commentServerUrl = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.blockCommenter(commentServerUrl, body);
        }

        /**
         * Same pattern, delegating to unblockCommenter with the chosen Origin.
         */
        public static Call unblockCommenter$default(CommentApi commentApi, String commentServerUrl, String body, int mask, Object superCallMarker) {
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unblockCommenter");
            } else if ((mask & 1) != 0) {
                commentServerUrl = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.unblockCommenter(commentServerUrl, body);
        }

        /**
         * Same pattern, delegating to context with the chosen Origin.
         */
        public static Call context$default(CommentApi commentApi, String commentServerUrl, String body, int mask, Object superCallMarker) {
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
            } else if ((mask & 1) != 0) {
                commentServerUrl = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.context(commentServerUrl, body);
        }

        /**
         * Like the other wrappers, this one only swaps the Origin value before delegating, here to
         * deleteComment.
         */
        public static Call deleteComment$default(CommentApi commentApi, String commentServerUrl, String body, int mask, Object superCallMarker) {
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
            } else if ((mask & 1) != 0) {
                commentServerUrl = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.deleteComment(commentServerUrl, body);
        }
    }
}
