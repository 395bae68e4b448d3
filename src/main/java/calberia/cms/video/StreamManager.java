/*
 * An empty class: it declares no fields, constructors or methods.
 */
package calberia.cms.video;

public class StreamManager {

}
