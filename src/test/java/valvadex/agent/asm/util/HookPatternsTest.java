package valvadex.agent.asm.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HookPatternsTest {

	@Test
	public void classMethodWildcardAndDescriptor() {
		HookPatterns p = new HookPatterns(new String[] { " com.shop.*Job.run*", "com.shop.A.go(Ljava/lang/String;)V" });
		assertTrue(p.isClass("com/shop/NightJob"));
		assertTrue(p.isMethod("com/shop/NightJob", "runOnce", "()V"));
		assertFalse(p.isMethod("com/shop/NightJob", "stop", "()V"));
		assertFalse(p.isClass("com/shop/JobRunner"));
		assertFalse(p.isClass("com/shopping/NightJob"));

		// with '(' the class part ends at the last dot before it, and the rest meets name+desc
		assertTrue(p.isMethod("com/shop/A", "go", "(Ljava/lang/String;)V"));
		assertFalse(p.isMethod("com/shop/A", "go", "(I)V"));

		// an entry without a method part is dropped
		assertFalse(new HookPatterns(new String[] { "noMethodPart", "" }).isClass("noMethodPart"));
	}
}
