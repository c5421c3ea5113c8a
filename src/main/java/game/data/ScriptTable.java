/*
 * A lazily created singleton that reads stage.txt from the archive of resource 1 entry 8 and turns
 * each line into a Stage from its tab-separated fields. stages starts empty and is replaced only
 * after every line has parsed, so a failing line keeps the previous array. The archive is closed
 * on every path.
 */
package game.data;

import java.io.IOException;

import ralrarex.android.io.ResourceReader;
import ralrarex.android.util.ArchiveReader;
import ralrarex.android.util.StringUtil;

/**
 * The recommended-games catalogue: stage.txt in the archive of resource 1 entry 8 (the archive
 * that also holds the games' pictures).
 */
public final class ScriptTable {

    private static ScriptTable instance;

    public Stage[] stages = new Stage[0];

    private ScriptTable() {
    }

    public static ScriptTable getInstance() {
        if (instance == null) {
            instance = new ScriptTable();
        }
        return instance;
    }

    public void load() throws IOException {
        ArchiveReader archive = new ArchiveReader(ResourceReader.load(1, 8));
        try {
            String[] lines = StringUtil.readLines(archive, "stage.txt", true);
            // A null line array yields an empty catalogue rather than an error.
            Stage[] list = new Stage[lines == null ? 0 : lines.length];
            for (int i = 0; i < list.length; i++) {
                list[i] = new Stage(StringUtil.split(lines[i], "\t"));
            }
            stages = list;
        } finally {
            archive.close();
        }
    }
}
