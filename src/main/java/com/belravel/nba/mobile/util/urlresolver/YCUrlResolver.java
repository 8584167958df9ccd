package com.belravel.nba.mobile.util.urlresolver;

import android.content.Context;
import android.content.Intent;

import com.belravel.common.android.integrations.IntegrationYCUrlResolver;
import com.belravel.common.android.util.AbstractYcUrlResolver;
import com.belravel.common.android.util.DLog;
import com.belravel.common.android.util.YCUrl;

import java.util.HashMap;

/**
 * Opens the screen of a {@code yc://} link: {@code feature/X}, {@code action/X} and
 * {@code integration/X} links go to the resolver registered for X; {@code feature/HOME} and
 * {@code feature/BOX_SCORE?game_id=} go to the app's home and box score screens.
 */
public class YCUrlResolver {

    /**
     * The extra key under which the box score screen receives the link's game_id.
     */
    public static final String EXTRA_GAME_ID = "game_id";

    /**
     * Null until init() is called; a later init() replaces the instance, and with it every
     * registered resolver.
     */
    private static YCUrlResolver instance;

    private final Class homeActivityClass;
    private final Class boxScoreActivityClass;
    /**
     * The three maps are keyed by feature name as given by each resolver's getFeatures(), one map
     * per link type.
     */
    private final HashMap<String, AbstractYcUrlResolver> featureResolvers = new HashMap<>();
    private final HashMap<String, AbstractYcUrlResolver> actionResolvers = new HashMap<>();
    private final HashMap<String, AbstractYcUrlResolver> integrationResolvers = new HashMap<>();

    private YCUrlResolver(Class homeActivityClass, Class boxScoreActivityClass) {
        this.homeActivityClass = homeActivityClass;
        this.boxScoreActivityClass = boxScoreActivityClass;
    }

    public static void init(Class homeActivityClass, Class boxScoreActivityClass) {
        instance = new YCUrlResolver(homeActivityClass, boxScoreActivityClass);
    }

    public static YCUrlResolver get() {
        return instance;
    }

    /** Registers the resolver for those of its features that have none yet. */
    public void addFeatureResolver(AbstractYcUrlResolver resolver) {
        for (String feature : resolver.getFeatures()) {
            // The first resolver registered for a name keeps it. A later one only fills names
            // still free.
            if (!featureResolvers.containsKey(feature)) {
                featureResolvers.put(feature, resolver);
            }
        }
    }

    /** Registers the resolver for its features, replacing any earlier one. */
    public void addOrOverrideFeatureResolver(AbstractYcUrlResolver resolver) {
        add(featureResolvers, resolver);
    }

    public void addActionResolver(AbstractYcUrlResolver resolver) {
        add(actionResolvers, resolver);
    }

    public void addIntegrationResolver(IntegrationYCUrlResolver resolver) {
        add(integrationResolvers, resolver);
    }

    /**
     * Shared by the override, action and integration registrations: a later resolver replaces an
     * earlier one for each name it declares.
     */
    private static void add(HashMap<String, AbstractYcUrlResolver> resolvers, AbstractYcUrlResolver resolver) {
        for (String feature : resolver.getFeatures()) {
            resolvers.put(feature, resolver);
        }
    }

    /** Starts the link's screen; false when the link names nothing that can be opened. */
    public boolean resolveUrl(YCUrl url, Context context) {
        Intent intent = intentFor(url, context);
        if (intent == null) {
            DLog.v("YCUrlResolver", "Nothing resolves " + url);
            return false;
        }
        // Starting an activity from a context that is not an Activity, such as the application or
        // a service, needs FLAG_ACTIVITY_NEW_TASK; without it Android throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // An intent can resolve yet find no handling activity, for example a view intent for a
        // document type no installed app opens. That case returns false instead of crashing.
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            DLog.v("YCUrlResolver", "No activity handles " + url);
            return false;
        }
        return true;
    }

    private Intent intentFor(YCUrl url, Context context) {
        if (!url.isYCLink() || url.getName() == null) {
            return null;
        }
        HashMap<String, AbstractYcUrlResolver> resolvers;
        switch (url.getType()) {
            case "feature":
                // HOME and BOX_SCORE are checked before the feature map, so a resolver registered
                // under either name is never consulted.
                if ("HOME".equals(url.getName())) {
                    return new Intent(context, homeActivityClass);
                }
                if ("BOX_SCORE".equals(url.getName())) {
                    // When the link has no game_id, the extra is put as null.
                    return new Intent(context, boxScoreActivityClass).putExtra(EXTRA_GAME_ID, url.getQueryParameter("game_id"));
                }
                resolvers = featureResolvers;
                break;
            case "action":
                resolvers = actionResolvers;
                break;
            case "integration":
                resolvers = integrationResolvers;
                break;
            // Any type other than feature, action or integration resolves to nothing.
            default:
                return null;
        }
        AbstractYcUrlResolver resolver = resolvers.get(url.getName());
        // A name with no registered resolver yields null, as does a resolver that returns null
        // itself.
        return resolver == null ? null : resolver.resolve(url, context);
    }
}
