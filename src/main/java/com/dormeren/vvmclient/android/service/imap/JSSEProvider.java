package com.dormeren.vvmclient.android.service.imap;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes the TLS context and the key and trust manager factories the IMAP connection needs
 * available under one provider. Each entry names the implementation class of the running
 * platform's own provider and hands instantiation to it, so TLS works as the platform sets it up.
 * Added after the platform providers, it shadows none of them.
 */
public final class JSSEProvider extends Provider {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("deprecation")
    public JSSEProvider() {
        super("VVMJSSE", 1.0, "VVM client JSSE provider");
        putPlatformService("SSLContext", "TLS");
        putPlatformService("KeyManagerFactory", KeyManagerFactory.getDefaultAlgorithm());
        putPlatformService("TrustManagerFactory", TrustManagerFactory.getDefaultAlgorithm());
    }

    private void putPlatformService(String type, String algorithm) {
        for (Provider provider : Security.getProviders()) {
            final Service platform = provider.getService(type, algorithm);
            if (platform != null) {
                putService(new Service(this, type, algorithm, platform.getClassName(), null, null) {
                    @Override
                    public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                        return platform.newInstance(constructorParameter);
                    }
                });
                return;
            }
        }
    }
}
