// Stand-in for the user's server, not the real one: /api/v1/git/repos read from the data folder
// (dataDir/git/<owner>/<name>, real git repositories, read with the `git` command).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

final class Git {
    static final long TEXT_LIMIT = 1024 * 1024;

    private Git() { }

    /** A finished git run: exit code and output. */
    static final class Out {
        final int code;
        final byte[] bytes;
        Out(int code, byte[] bytes) { this.code = code; this.bytes = bytes; }
        String text() { return new String(bytes, StandardCharsets.UTF_8); }
    }

    static Out git(File repo, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("git", "-C", repo.getPath()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().close();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) { in.transferTo(b); }
        return new Out(p.waitFor(), b.toByteArray());
    }

    static MockResponse route(CodeServer c, List<String> seg, HttpUrl url) throws Exception {
        int n = seg.size();
        if (n == 2) {
            List<Object> l = new ArrayList<>();
            for (String owner : c.names("git"))
                for (String name : c.names("git/" + owner)) {
                    Map<String, Object> r = repoJson(owner, name, new File(c.s.dataDir, "git/" + owner + "/" + name));
                    if (r != null) l.add(r);
                }
            return StandInServer.json(200, Json.obj("repos", l));
        }
        if (n < 4 || !CodeServer.validName(seg.get(2)) || !CodeServer.validName(seg.get(3)))
            return CodeServer.error(404, "not_found", "no such repository");
        String owner = seg.get(2), name = seg.get(3);
        File dir = new File(c.s.dataDir, "git/" + owner + "/" + name);
        Map<String, Object> repo = dir.isDirectory() ? repoJson(owner, name, dir) : null;
        if (repo == null) return CodeServer.error(404, "not_found", "no repository " + owner + "/" + name);
        String ref = url.queryParameter("ref");
        if (ref == null || ref.isEmpty()) ref = (String) repo.get("default_branch");
        boolean empty = Boolean.TRUE.equals(repo.get("empty"));
        if (n == 4) {
            if (empty) return StandInServer.json(200, Json.obj("repo", repo, "ref", ref, "branches", new ArrayList<>(),
                    "commits", new ArrayList<>(), "pulls", new ArrayList<>()));
            if (!isCommit(dir, ref)) return CodeServer.error(404, "not_found", "no ref " + ref);
            List<Map<String, Object>> branches = branches(dir);
            return StandInServer.json(200, Json.obj("repo", repo, "ref", ref, "branches", branches,
                    "commits", commits(dir, ref), "pulls", pulls(dir, (String) repo.get("default_branch"), branches)));
        }
        if (n != 5) return CodeServer.error(404, "not_found", "no such path");
        if (empty || !isCommit(dir, ref)) return CodeServer.error(404, "not_found", "no ref " + ref);
        String path = CodeServer.orEmpty(url.queryParameter("path")).replaceAll("^/+|/+$", "");
        if (path.contains("..")) return CodeServer.error(400, "bad_path", "bad path " + path);
        if (seg.get(4).equals("tree")) return tree(dir, ref, path);
        if (seg.get(4).equals("file")) return file(dir, ref, path);
        return CodeServer.error(404, "not_found", "no such path");
    }

    static boolean isCommit(File dir, String ref) throws Exception {
        return !ref.startsWith("-") && git(dir, "rev-parse", "--verify", "-q", ref + "^{commit}").code == 0;
    }

    static Map<String, Object> repoJson(String owner, String name, File dir) throws Exception {
        if (git(dir, "rev-parse", "--git-dir").code != 0) return null;
        String branch = git(dir, "symbolic-ref", "--short", "-q", "HEAD").text().trim();
        boolean empty = git(dir, "rev-parse", "--verify", "-q", "HEAD^{commit}").code != 0;
        String updated = empty ? "" : git(dir, "log", "-1", "--format=%cI", "HEAD").text().trim();
        String gitDir = git(dir, "rev-parse", "--absolute-git-dir").text().trim();
        File desc = new File(gitDir, "description");
        String description = desc.isFile() ? CodeServer.read(desc).trim() : "";
        if (description.startsWith("Unnamed repository")) description = "";
        return Json.obj("owner", owner, "name", name, "description", description, "private", false, "fork", false,
                "archived", false, "empty", empty, "default_branch", branch, "updated", updated);
    }

    /** The refs under the prefix: short name, commit, its subject, author and committer date. */
    static List<String[]> refs(File dir, String prefix) throws Exception {
        List<String[]> l = new ArrayList<>();
        String out = git(dir, "for-each-ref", prefix,
                "--format=%(refname:short)%1f%(objectname)%1f%(subject)%1f%(authorname)%1f%(committerdate:iso-strict)").text();
        for (String line : out.split("\n")) {
            String[] f = line.split("\u001f", -1);
            if (f.length >= 5) l.add(f);
        }
        return l;
    }

    static List<Map<String, Object>> branches(File dir) throws Exception {
        List<Map<String, Object>> l = new ArrayList<>();
        for (String[] f : refs(dir, "refs/heads"))
            l.add(Json.obj("name", f[0], "commit", f[1], "message", f[2], "author", f[3], "date", f[4]));
        return l;
    }

    static List<Object> commits(File dir, String ref) throws Exception {
        List<Object> l = new ArrayList<>();
        String out = git(dir, "log", "-n", "30", "--format=%H%x1f%s%x1f%an%x1f%cI%x1e", ref, "--").text();
        for (String rec : out.split("\u001e")) {
            String[] f = rec.trim().split("\u001f", -1);
            if (f.length < 4) continue;
            l.add(Json.obj("id", f[0], "message", f[1], "author", f[2], "date", f[3]));
        }
        return l;
    }

    /** Pull request n is the ref refs/pull/n/head, as git hosts keep them; head is a branch at the same commit. */
    static List<Object> pulls(File dir, String base, List<Map<String, Object>> branches) throws Exception {
        List<Object> l = new ArrayList<>();
        for (String[] f : refs(dir, "refs/pull")) {
            if (!f[0].matches("pull/\\d+/head")) continue;
            String number = f[0].split("/")[1];
            String head = "pull/" + number;
            for (Map<String, Object> b : branches)
                if (f[1].equals(b.get("commit"))) { head = (String) b.get("name"); break; }
            l.add(Json.obj("number", Double.parseDouble(number), "title", f[2], "author", f[3],
                    "head", head, "base", base, "updated", f[4]));
        }
        return l;
    }

    static MockResponse tree(File dir, String ref, String path) throws Exception {
        Out o = path.isEmpty() ? git(dir, "ls-tree", "-z", "-l", ref)
                : git(dir, "ls-tree", "-z", "-l", ref, "--", path + "/");
        if (o.code != 0) return CodeServer.error(404, "not_found", "no folder " + path);
        if (!path.isEmpty() && git(dir, "cat-file", "-t", ref + ":" + path).text().trim().equals("blob"))
            return CodeServer.error(400, "not_dir", path + " is a file");
        List<Object> dirs = new ArrayList<>(), files = new ArrayList<>();
        for (String rec : o.text().split("\u0000")) {
            int tab = rec.indexOf('\t');
            if (tab < 0) continue;
            String[] meta = rec.substring(0, tab).trim().split("\\s+");
            String full = rec.substring(tab + 1);
            String nm = full.substring(full.lastIndexOf('/') + 1);
            boolean isDir = meta[1].equals("tree");
            double size = meta.length > 3 && !meta[3].equals("-") ? Double.parseDouble(meta[3]) : 0;
            (isDir ? dirs : files).add(Json.obj("name", nm, "path", full, "kind", isDir ? "dir" : "file", "size", size));
        }
        if (dirs.isEmpty() && files.isEmpty() && !path.isEmpty()) return CodeServer.error(404, "not_found", "no folder " + path);
        dirs.addAll(files);
        return StandInServer.json(200, Json.obj("entries", dirs, "truncated", false));
    }

    static MockResponse file(File dir, String ref, String path) throws Exception {
        String obj = ref + ":" + path;
        if (path.isEmpty() || !git(dir, "cat-file", "-t", obj).text().trim().equals("blob"))
            return CodeServer.error(404, "not_found", "no file " + path);
        long size = Long.parseLong(git(dir, "cat-file", "-s", obj).text().trim());
        if (size > TEXT_LIMIT)
            return StandInServer.json(200, Json.obj("path", path, "size", (double) size, "text", "", "too_large", true, "binary", false));
        byte[] b = git(dir, "cat-file", "blob", obj).bytes;
        boolean binary = !CodeServer.isText(b);
        return StandInServer.json(200, Json.obj("path", path, "size", (double) size,
                "text", binary ? "" : new String(b, StandardCharsets.UTF_8), "too_large", false, "binary", binary));
    }
}
