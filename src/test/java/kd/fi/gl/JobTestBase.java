package kd.fi.gl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import stubs.host.Console;
import stubs.host.Database;
import stubs.host.Metadata;
import stubs.host.Prop;

/** Jobs run on an emptied store with the example data the console scripts use. */
public abstract class JobTestBase {
    @BeforeEach
    void emptyStore() {
        // Each test starts with every entity's table empty, so rows from one test never reach the
        // next.
        for (String entity : Metadata.entities()) {
            MainEntityType t = Metadata.type(entity);
            Database.execute("DELETE FROM " + t.getAlias());
            for (IDataEntityProperty p : t.getProperties()) {
                // Collection rows live in their own table, named by the property's column, and are
                // emptied separately.
                if (((Prop) p).isCollection()) {
                    Database.execute("DELETE FROM " + ((Prop) p).column);
                }
            }
        }
    }

    protected static JSONObject json(String file) {
        try {
            // The path is relative to the working directory. A missing or unreadable file fails
            // the test through IllegalStateException.
            return JSON.parseObject(Files.readString(Paths.get("examples/data", file)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void data(String file) {
        Console.data(json(file));
    }

    /** The current user and org, as the console's context command sets them. */
    protected static void context(long userId, long orgId) {
        // The copy is changed and then installed as global, so the context read before this call
        // is left untouched.
        RequestContext ctx = RequestContext.get().copy();
        ctx.setUserId(userId);
        ctx.setOrgId(orgId);
        RequestContext.setGlobal(ctx);
    }

    /** Objects of an entity read from an example file (a row whose id is stored edits the stored object). */
    protected static DynamicObject[] objects(String entity, String file) {
        // The file holds its rows under the entity's name.
        List<DynamicObject> list = Console.objects(entity, json(file).get(entity));
        return list.toArray(new DynamicObject[0]);
    }
}
