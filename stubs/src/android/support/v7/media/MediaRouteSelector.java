// Stand-in for the support library's mediarouter MediaRouteSelector (mediarouter-v7 is not among
// the served support 27 libraries): the set of control categories a route must offer to be
// picked. EMPTY matches no route.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {

    public static final MediaRouteSelector EMPTY = new MediaRouteSelector(Collections.<String>emptyList());

    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = Collections.unmodifiableList(new ArrayList<>(controlCategories));
    }

    public boolean isEmpty() {
        return controlCategories.isEmpty();
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{controlCategories=" + controlCategories + "}";
    }

    public static final class Builder {

        private final List<String> controlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return controlCategories.isEmpty() ? EMPTY : new MediaRouteSelector(controlCategories);
        }
    }
}
