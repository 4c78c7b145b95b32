package com.caldaro.establishment.applet.dsig.component;

/**
 * Configuration of the smart card's PKCS#11 provider.
 */
public class ConfigService {

    private static final String DEFAULT_SMART_CARD_LIBRARY = "C:\\WINDOWS\\system32\\aetpkss1.dll";

    /**
     * @return the SunPKCS11 configuration text of the smart card, whose library is the system
     * property smartcard.library or the card's Windows driver
     */
    public static byte[] SmartCard() {
        String library = System.getProperty("smartcard.library", DEFAULT_SMART_CARD_LIBRARY);
        return ("name=SmartCard\nlibrary=" + library + "\n").getBytes();
    }
}
