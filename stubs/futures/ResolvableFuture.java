// Stand-in for AndroidX concurrent-futures' ResolvableFuture (not served by a registry here); only named in
// PluginUtils' abstract members, which nothing calls.
package futures;

public final class ResolvableFuture {
}
