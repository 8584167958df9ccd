package com.belravel.common.android.integrations;

import com.belravel.common.android.util.AbstractYcUrlResolver;

/** Resolves {@code yc://integration/X} links to the screens of an integrated partner module. */
public abstract class IntegrationYCUrlResolver extends AbstractYcUrlResolver {
}
