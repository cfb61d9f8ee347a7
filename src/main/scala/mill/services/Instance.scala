/*
 * Pairs a sig string with a running os-lib subprocess handle.
 */
package mill.services

import os.SubProcess

/**
 * Case-class equality also compares the process handle, not just sig.
 */
case class Instance(sig: String, process: SubProcess)
