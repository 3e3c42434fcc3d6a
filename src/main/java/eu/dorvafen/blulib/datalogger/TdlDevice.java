/*
 * Behaves exactly as a TdlLogger, having no members of its own.
 */
package eu.dorvafen.blulib.datalogger;

public class TdlDevice extends TdlLogger {

}
