/*
 * A concrete Dispatcher that adds nothing to the inherited audio forwarding.
 */
package unnamed;

final class BasicDispatcher extends Dispatcher { }
