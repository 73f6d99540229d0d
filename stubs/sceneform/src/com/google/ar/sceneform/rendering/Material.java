// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): a material that
// keeps the parameters set on it (nothing is rendered).
package com.google.ar.sceneform.rendering;

import java.util.HashMap;
import java.util.Map;

public class Material {
    private final Map<String, Object> parameters = new HashMap<>();

    public void setFloat3(String name, Color color) { parameters.put(name, color); }

    public void setFloat4(String name, Color color) { parameters.put(name, color); }

    public void setExternalTexture(String name, ExternalTexture texture) { parameters.put(name, texture); }

    /** The value last set under {@code name}, or null. */
    public Object getParameter(String name) { return parameters.get(name); }
}
