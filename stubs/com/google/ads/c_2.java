// Stand-in for the legacy AdMob SDK's ad listener interface (shrunk name c_2): the type only.
// a(): ad received; b(): ad clicked or app left; a(e): ad request failed.
package com.google.ads;

public interface c_2 {
	void a();

	void b();

	void a(e error);
}
