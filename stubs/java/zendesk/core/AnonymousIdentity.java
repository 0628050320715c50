// Stand-in for the Zendesk SDK's AnonymousIdentity, for running the app under Robolectric here;
// not the real SDK.
package zendesk.core;

import java.util.Objects;

public final class AnonymousIdentity implements Identity {
    private final String nameIdentifier;

    private AnonymousIdentity(String nameIdentifier) {
        this.nameIdentifier = nameIdentifier;
    }

    // Two identities with the same name are the same user, so kept requests survive a new
    // identity object built on the next onCreate.
    @Override
    public boolean equals(Object other) {
        return other instanceof AnonymousIdentity
                && Objects.equals(nameIdentifier, ((AnonymousIdentity) other).nameIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nameIdentifier);
    }

    public static class Builder {
        private String nameIdentifier;

        public Builder withNameIdentifier(String nameIdentifier) {
            this.nameIdentifier = nameIdentifier;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(nameIdentifier);
        }
    }
}
