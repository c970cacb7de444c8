package app.comment.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import yo.lib.mp.model.YoModel;

/**
 * Retrofit endpoints for the comment service. Every call sends its JSON body as a raw String,
 * returns the raw response String and takes the server URL through the Origin header.
 */
public interface CommentApi {

    /**
     * Requests a comment subtree. The Origin header carries the comment server, not the request
     * URL.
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

    @POST("comment/context")
    Call<String> context(@Header("Origin") String commentServerUrl, @Body String body);

    @POST("comment/delete")
    Call<String> deleteComment(@Header("Origin") String commentServerUrl, @Body String body);


    // Default-argument helpers: bit 0 of the mask selects the default Origin header.
    abstract class CommentApiDefaults {

        /**
         * Bit 0 of the mask set means the caller left the Origin out, so the landscape host under
         * the root domain is used. A non-null last argument always throws, and the mask's other
         * bits are ignored.
         */
        public static Call subTreeCommentList$default(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
            } else if ((i & 1) != 0) {
                // The root domain is read on each call, so a change to it applies to the next
                // request and is never cached here.
                str = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.subTreeCommentList(str, str2);
        }

        public static Call melraRel$default(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: melraRel");
            } else if ((i & 1) != 0) {
                str = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.melraRel(str, str2);
        }

        public static Call self$default(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
            } else if ((i & 1) != 0) {
                str = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.self(str, str2);
        }

        public static Call newComment$default(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
            } else if ((i & 1) != 0) {
                str = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.newComment(str, str2);
        }

        public static Call blockCommenter$default(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockCommenter");
            } else if ((i & 1) != 0) {
                str = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.blockCommenter(str, str2);
        }

        public static Call unblockCommenter$default(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unblockCommenter");
            } else if ((i & 1) != 0) {
                str = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.unblockCommenter(str, str2);
        }

        public static Call context$default(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
            } else if ((i & 1) != 0) {
                str = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.context(str, str2);
        }

        /**
         * Same default rule as the other helpers. Because the default host is plain http, Origin
         * omits any scheme change the server might expect.
         */
        public static Call deleteComment$default(CommentApi commentApi, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
            } else if ((i & 1) != 0) {
                str = "http://landscape." + YoModel.getRootDomain();
            }
            return commentApi.deleteComment(str, str2);
        }
    }
}
