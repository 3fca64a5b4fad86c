/* Stand-in for the host's web resource manager (the host program is not rebuilt): records the resources a page asks for. */
package com.atlassian.plugin.webresource

class WebResourceManager {
    Set<String> requiredResources = new LinkedHashSet<String>()

    void requireResource(String key) { requiredResources << key }
}
