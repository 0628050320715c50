// Stand-in for the Zendesk SDK's Identity, for running the app under Robolectric here;
// not the real SDK.
package zendesk.core;

public interface Identity {
}
