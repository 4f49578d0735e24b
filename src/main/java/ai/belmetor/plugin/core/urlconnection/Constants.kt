/*
 * Lists the internal names of the two handler classes whose methods UrlConnectionClassVisitor
 * leaves unwrapped.
 */
package ai.belmetor.plugin.core.urlconnection

import ai.belmetor.plugin.asmTransformation.url.URLConnectionHandlerAsmClass

val urlConnectionBlackListedClasses = arrayOf(
    IBGUrlConnectionHandlerAsmClass.name,
    URLConnectionHandlerAsmClass.name,
)
