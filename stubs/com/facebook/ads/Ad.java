// Stand-in for the Facebook Audience Network SDK (an ad service): no real ads; see README.md.
package com.facebook.ads;

public interface Ad {
    void destroy();

    boolean isAdInvalidated();
}
