/*
 * Five sidecar choices: none, plain XML or JSON, or custom XML or JSON.
 */
package com.zenveno.dictation.sharing.dpsdc.model.json;

public enum ProfileV1Sidecar {
    none, xml, json, customXML, customJSON
}
