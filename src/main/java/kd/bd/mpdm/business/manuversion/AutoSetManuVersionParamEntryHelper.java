/*
 * Builds a proxy over the registered plug-ins of one extension point, looked up by the interface's
 * fully qualified name.
 */
package kd.bd.mpdm.business.manuversion;

import kd.bos.extplugin.PluginProxy;

/**
 * The plug-ins of the extension point IAutoSetManuVersionParamEntryExt.
 */
public class AutoSetManuVersionParamEntryHelper {

    public static PluginProxy<IAutoSetManuVersionParamEntryExt> genExtPluginxy() {
        // Each call creates a new proxy.
        return PluginProxy.create(null, IAutoSetManuVersionParamEntryExt.class, IAutoSetManuVersionParamEntryExt.class.getName());
    }
}
