/*
 * Creates, on each call, a plug-in proxy for the process-route-required extension point, keyed by
 * the interface's fully qualified class name.
 */
package kd.bd.mpdm.business.manuversion;

import kd.bos.extplugin.PluginProxy;

/**
 * The plug-ins of the extension point IProcessrouteMustInputParamExt.
 */
public class ProcessrouteMustInputParamHelper {

    public static PluginProxy<IProcessrouteMustInputParamExt> genExtPluginxy() {
        return PluginProxy.create(null, IProcessrouteMustInputParamExt.class, IProcessrouteMustInputParamExt.class.getName());
    }
}
