// Stand-in for the Zendesk Support SDK's RequestProvider, for running the app under Robolectric
// here; not the real SDK. Requests are kept in memory per identity instead of on a server, and
// callbacks run at once on the calling thread.
package zendesk.support;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zendesk.core.Identity;

public class RequestProvider {
    private final Support support;
    private final Map<Identity, List<Request>> requests = new HashMap<>();
    private int lastId;

    RequestProvider(Support support) {
        this.support = support;
    }

    public void getAllRequests(ZendeskCallback<List<Request>> callback) {
        Identity identity = currentIdentity();
        if (identity == null) {
            callback.onError(new ErrorResponse("Support is not initialized or no identity is set"));
        } else {
            callback.onSuccess(new ArrayList<>(requestsOf(identity)));
        }
    }

    /** Keeps a new request for the current identity (also a test hook); null when not set up. */
    public Request addRequest(String description) {
        Identity identity = currentIdentity();
        if (identity == null) {
            return null;
        }
        Request request = new Request(String.valueOf(++lastId), description);
        requestsOf(identity).add(request);
        return request;
    }

    /** The current identity's request with this id, or null. */
    public Request findRequest(String id) {
        Identity identity = currentIdentity();
        if (identity != null) {
            for (Request request : requestsOf(identity)) {
                if (request.getId().equals(id)) {
                    return request;
                }
            }
        }
        return null;
    }

    void forget() {
        requests.clear();
        lastId = 0;
    }

    private Identity currentIdentity() {
        return support.isReady() ? support.zendesk.getIdentity() : null;
    }

    private List<Request> requestsOf(Identity identity) {
        List<Request> list = requests.get(identity);
        if (list == null) {
            list = new ArrayList<>();
            requests.put(identity, list);
        }
        return list;
    }
}
