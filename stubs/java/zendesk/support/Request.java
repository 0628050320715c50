// Stand-in for the Zendesk Support SDK's Request, for running the app under Robolectric here;
// not the real SDK.
package zendesk.support;

public class Request {
    private final String id;
    private final String description;

    Request(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
