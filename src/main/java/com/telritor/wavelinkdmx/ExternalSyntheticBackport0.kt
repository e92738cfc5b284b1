/*
 * Declares an empty class with no members or behavior.
 */
package com.telritor.wavelinkdmx

class ExternalSyntheticBackport0
