// Stand-in for the host platform: a form plug-in, handed in by the host.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
