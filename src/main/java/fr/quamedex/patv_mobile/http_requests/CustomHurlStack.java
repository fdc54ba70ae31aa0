package fr.quamedex.patv_mobile.http_requests;

import com.android.volley.toolbox.HurlStack;

/**
 * The app's HTTP stack: Volley's HurlStack with a URL rewriter.
 */
public class CustomHurlStack extends HurlStack {

    public CustomHurlStack(UrlRewriter urlRewriter) {
        super(urlRewriter);
    }

    /**
     * Points a URL built on the default domain (an image URL kept from before the domain setting
     * changed) at the current domain.
     */
    public static class UrlRewriter implements HurlStack.UrlRewriter {

        @Override
        public String rewriteUrl(String originalUrl) {
            if (originalUrl.startsWith(WebConstants.DEFAULT_DOMAIN)) {
                return WebConstants.getDomain() + originalUrl.substring(WebConstants.DEFAULT_DOMAIN.length());
            }
            return originalUrl;
        }
    }
}
