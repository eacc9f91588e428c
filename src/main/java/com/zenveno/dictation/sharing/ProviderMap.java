/*
 * Holds one static, process-wide table from Plugins to Provider; addProviders merges entries in,
 * replacing existing keys, and getProvider returns null for absent keys.
 */
package com.zenveno.dictation.sharing;

import com.zenveno.dictation.Plugins;

import java.util.EnumMap;
import java.util.Map;

public class ProviderMap {

	public static Map<Plugins, Provider> providerMap = new EnumMap<>(Plugins.class);

	public static void addProviders(Map<Plugins, Provider> providerMap) {
        ProviderMap.providerMap.putAll(providerMap);
    }
	
	public static Provider getProvider(Plugins plugin) {
		return providerMap.get(plugin);
	}	
}
