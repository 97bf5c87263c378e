/*
 * Contract for a parser whose parse builds and returns a V.
 */
package kd.fi.gl.finalprocessing.parser;

public interface IParser<V> {
	V parse();
}
