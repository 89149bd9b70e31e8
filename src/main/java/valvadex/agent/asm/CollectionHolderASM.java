/*
 * transform wraps only the classes its patterns match; the visitor records the java.util fields
 * and, for each matched method with code, picks the fields that method can read: all of them in an
 * instance method, only static ones in a static method. At each normal return the hook builds two
 * parallel arrays, the field values and their names as class.field, and passes both to CHECK.
 */
package valvadex.agent.asm;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.asm.util.HookPatterns;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.FieldVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Classes named by hook_collection_holder_patterns hold collections: when one of the matching
 * methods returns, the class's java.util fields are handed to TraceLeak.checkSize, which alerts on
 * a collection or map past ConfCollection's limit.
 */
public class CollectionHolderASM extends IASM {
	private static final HookAdviceAdapter.Call CHECK = new HookAdviceAdapter.Call("valvadex/agent/trace/TraceLeak",
			"checkSize", "([Ljava/lang/Object;[Ljava/lang/String;)V");
	private static final Type OBJECT = Type.getType(Object.class);
	private static final Type STRING = Type.getType(String.class);

	private HookPatterns patterns = new HookPatterns(ConfHook.hook_collection_holder_patterns);

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (patterns.isClass(className) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			/** name, descriptor and static flag of each java.util field; the reader visits fields first. */
			private final List<Object[]> fields = new ArrayList<Object[]>();

			@Override
			public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
				// Only fields declared with a type under java.util count, such as a List or
				// HashMap field; fields of other types are not watched.
				if (desc.startsWith("Ljava/util/"))
					fields.add(new Object[] { name, desc, (access & Opcodes.ACC_STATIC) != 0 });
				return super.visitField(access, name, desc, signature, value);
			}

			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// A null mv means a later visitor dropped the method; methods without code, or not
				// matched, are passed through unwrapped.
				if (mv == null || AsmUtil.hasCode(access) == false || patterns.isMethod(className, name, desc) == false)
					return mv;
				final List<Object[]> watched = new ArrayList<Object[]>();
				for (int i = 0; i < fields.size(); i++) {
					// A static method has no this, so it may read only static fields.
					if ((access & Opcodes.ACC_STATIC) == 0 || (Boolean) fields.get(i)[2])
						watched.add(fields.get(i));
				}
				// No readable collection fields means there is nothing to hand over.
				if (watched.isEmpty())
					return mv;
				return new HookAdviceAdapter(mv, access, className, name, desc, null, CHECK) {
					{
						// An exception leaving the method skips the size check.
						exitOnThrow = false;
					}

					@Override
					protected void pushExitArgs() {
						Type owner = Type.getObjectType(className);
						// Each slot: dup the array, push the index, load the field by getstatic or
						// this plus getfield, and store it; two watched fields fill an Object[2]
						// at 0 and 1.
						push(watched.size());
						newArray(OBJECT);
						for (int i = 0; i < watched.size(); i++) {
							Object[] f = watched.get(i);
							dup();
							push(i);
							if ((Boolean) f[2]) {
								getStatic(owner, (String) f[0], Type.getType((String) f[1]));
							} else {
								loadThis();
								getField(owner, (String) f[0], Type.getType((String) f[1]));
							}
							arrayStore(OBJECT);
						}
						push(watched.size());
						newArray(STRING);
						for (int i = 0; i < watched.size(); i++) {
							dup();
							push(i);
							// A field map in class a/b/Store is named a.b.Store.map, at the same
							// index as its value.
							push(className.replace('/', '.') + "." + watched.get(i)[0]);
							arrayStore(STRING);
						}
					}
				};
			}
		};
	}

	public void reserved(ReservedSet reserved) {
	}
}
