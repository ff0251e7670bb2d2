// Stand-in for the Facebook Audience Network SDK, an ad service; see README.md.
package com.facebook.ads;

public interface Ad {
    void destroy();

    boolean isAdInvalidated();
}
