/*
 * Maps the running app's package name to one of three brands, each carrying a host string, and
 * derives a lowercase key from the brand's constant name.
 */
package app.billing;

import android.content.Context;

/**
 * Different brands our app might be running as.
 */
public enum GameBrand
{
    COG("alpha-studio.example"),
    HG("beta-community.example"),
    HC("gamma-romance.example");

    public final String host;

    private GameBrand(String host)
    {
        this.host = host;
    }

    public static GameBrand fromPackage(Context context)
    {
        String packageName = context.getPackageName();
        if("com.lanrador.omnibus".equals(packageName))
        {
            return COG;
        }
        else if("org.hostedgames.omnibus".equals(packageName))
        {
            return HG;
        }
        else if("com.telvotia.o".equals(packageName))
        {
            return HC;
        }
        // Any package outside the three known names fails here, so getBrandKey throws for it too.
        throw new RuntimeException("Invalid package: " + packageName);
    }

    /**
     * The brand key used in URLs (so for HG -> hg).
     */
    public static String getBrandKey(Context context)
    {
        // The key comes from the constant name, not from host; HC gives "hc".
        return fromPackage(context).name().toLowerCase();
    }
}
