// Stands in for the OneDrive SDK's DefaultClientConfig (not served).
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.logger.DefaultLogger;

public class DefaultClientConfig implements IClientConfig {
    private final MSAAuthenticator authenticator;
    private final DefaultLogger logger = new DefaultLogger();

    private DefaultClientConfig(MSAAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * Unlike the OneDrive SDK, whose client config also supplies an HTTP provider, executors and a
     * serializer, this stub holds only the authenticator and a logger.
     */
    public static IClientConfig createWithAuthenticator(MSAAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public DefaultLogger getLogger() {
        return logger;
    }
}
