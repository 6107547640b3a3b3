// Build step for the Android parts that Maven has no plug-in for: walks the Android libraries'
// dependency graphs (highest version wins), unpacks AARs and puts their jars on the class path,
// merges the libraries' manifests into the app's, and runs Debian's aapt on the app's and the
// libraries' res/ to make R and the resources apk that Robolectric reads.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.resolution.*
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import groovy.xml.*

def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def unzip = { File zip, File dir ->
    new java.util.zip.ZipFile(zip).withCloseable { z -> z.entries().each { e ->
        def out = new File(dir, e.name)
        if (e.directory) out.mkdirs() else { out.parentFile.mkdirs(); out.bytes = z.getInputStream(e).bytes }
    } }
}
def words = { String s -> s.trim().split(/\s+/).findAll { it } }
def pins = words(project.properties['android.pins']).collect { it.split(':') }
def pinned = { g, a -> pins.find { it[0] == g && (it[1] == '*' || it[1] == a) }?.getAt(2) }

// 1. the graph: highest version of each group:artifact, pins aside
def chosen = [:]
def queue = words(project.properties['android.libraries'])
while (queue) {
    def (g, a, v) = queue.remove(0).split(':')
    if (v.startsWith('[') || v.startsWith('(')) {
        def range = system.resolveVersionRange(repoSession, new VersionRangeRequest(new AetherArtifact("$g:$a:$v"), repos, null))
        v = range.highestVersion.toString()
    }
    v = pinned(g, a) ?: v
    def key = "$g:$a"
    if (chosen[key] && new ComparableVersion(chosen[key]) >= new ComparableVersion(v)) continue
    chosen[key] = v
    def desc = system.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(new AetherArtifact("$g:$a:pom:$v"), repos, null))
    desc.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }.each {
        queue << "${it.artifact.groupId}:${it.artifact.artifactId}:${it.artifact.version}"
    }
}

// 2. each as a jar, else as an AAR unpacked under target/aar
def jars = [:], aars = []
chosen.each { key, v ->
    def (g, a) = key.split(':')
    def file = ['jar', 'aar'].findResult { ext ->
        try { system.resolveArtifact(repoSession, new ArtifactRequest(new AetherArtifact("$g:$a:$ext:$v"), repos, null)).artifact.file }
        catch (ArtifactResolutionException e) { null }
    }
    if (file == null) { log.warn("android: no jar or aar for $key:$v"); return }
    if (file.name.endsWith('.jar')) { jars[key] = file; return }
    def dir = new File(target, "aar/$g-$a-$v")
    if (!dir.exists()) unzip(file, dir)
    aars << dir
    if (new File(dir, 'classes.jar').exists()) jars[key] = new File(dir, 'classes.jar')
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.eachWithIndex { f, i -> jars["$key:lib$i"] = f }
}

def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def artifacts = new LinkedHashSet()
def ours = jars.keySet().collect { it.split(':')[0..1].join(':') } as Set
project.artifacts.each { if (!ours.contains("${it.groupId}:${it.artifactId}".toString()) && it.type != 'aar') artifacts << it }
jars.each { key, file ->
    def p = key.split(':')
    def art = new org.apache.maven.artifact.DefaultArtifact(p[0], p.size() > 2 ? "${p[1]}-${p[2]}" : p[1], chosen["${p[0]}:${p[1]}"], 'compile', 'jar', null, handler)
    art.file = file
    artifacts << art
}
project.setResolvedArtifacts(artifacts)

// 3. the merged manifest: the libraries' components, permissions and meta-data under the app's
def ns = 'http://schemas.android.com/apk/res/android'
def parser = { f -> new XmlParser(false, false).parse(f) }
def appManifest = parser(new File(project.basedir, 'src/main/AndroidManifest.xml'))
def appPackage = appManifest.@package
def application = appManifest.application[0]
def byName = [:]
application.children().each { if (it instanceof Node && it.'@android:name') byName[it.'@android:name'] = it }
aars.each { dir ->
    def mf = new File(dir, 'AndroidManifest.xml')
    if (!mf.exists()) return
    def text = mf.text.replace('${applicationId}', appPackage)
    def lib = new XmlParser(false, false).parseText(text)
    def libPackage = lib.@package
    def absolute = { String n -> n.startsWith('.') ? libPackage + n : (n.contains('.') ? n : "$libPackage.$n") }
    lib.children().findAll { it instanceof Node && it.name() in ['uses-permission', 'permission'] }.each { perm ->
        if (!appManifest.children().find { it instanceof Node && it.name() == perm.name() && it.'@android:name' == perm.'@android:name' })
            appManifest.children().add(0, perm)
    }
    lib.application[0]?.children()?.findAll { it instanceof Node }?.each { c ->
        c.attributes().keySet().findAll { it.toString().startsWith('tools:') }.each { c.attributes().remove(it) }
        c.depthFirst().each { n -> if (n instanceof Node) n.attributes().keySet().findAll { it.toString().startsWith('tools:') }.toList().each { n.attributes().remove(it) } }
        if (c.name() != 'meta-data' && c.'@android:name') c.attributes()['android:name'] = absolute(c.'@android:name')
        def name = c.'@android:name'
        def known = name ? byName[name] : null
        if (known == null) { application.append(c); if (name) byName[name] = c }
        else c.children().findAll { it instanceof Node && it.name() == 'meta-data' }.each { m ->
            if (!known.children().find { it instanceof Node && it.'@android:name' == m.'@android:name' }) known.append(m)
        }
    }
}
def merged = new File(target, 'AndroidManifest.xml')
target.mkdirs()
merged.withWriter('UTF-8') { w -> def printer = new XmlNodePrinter(new PrintWriter(w)); printer.preserveWhitespace = true; printer.print(appManifest) }

// 4. res/: the app's and each library's, staged with what aapt v1 (API 29) can read
def staged = new File(target, 'res-staged')
staged.deleteDir()
def resDirs = [new File(project.basedir, 'src/main/res')] + aars.collect { new File(it, 'res') }
def macros = [:]
resDirs.findAll { it.exists() }.each { res -> res.eachFileRecurse { f ->
    if (f.name.endsWith('.xml')) (f.text =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
} }
def stagedDirs = []
resDirs.findAll { it.exists() }.eachWithIndex { res, i ->
    def out = new File(staged, "r$i")
    stagedDirs << out
    res.eachDir { folder ->
        def api = (folder.name =~ /-v(\d+)/)
        if (api.find() && api.group(1).toInteger() >= 30) return
        def outFolder = new File(out, folder.name.startsWith('navigation') ? folder.name.replace('navigation', 'xml') : folder.name)
        outFolder.mkdirs()
        folder.eachFile { f ->
            def dest = new File(outFolder, f.name)
            if (!f.name.endsWith('.xml')) { dest.bytes = f.bytes; return }
            def t = f.text
            t = t.replace('@navigation/', '@xml/')
            t = t.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros[n] ?: all }
            t = t.replaceAll(/(?s)\s*<macro name="[^"]+">.*?<\/macro>/, '')
            t = t.replaceAll(/<id name=/, '<item type="id" name=')
            t = t.replaceAll(/<dimen name="([^"]+)">([-\d.]+)%<\/dimen>/, '<item type="dimen" name="$1" format="fraction">$2%</item>')
            t = t.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1').replaceAll(/<attr format="[^"]*"\s+(name="android:)/, '<attr $1')
            t = t.replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
            t = t.replaceAll(/\s*<item name="android:lStar">[^<]*<\/item>/, '')
            t = t.replaceAll(/\s+android:lStar="[^"]*"/, '')
            if (folder.name.startsWith('layout')) t = t.replaceAll(/"@id\//, '"@+id/')
            dest.setText(t, 'UTF-8')
        }
    }
}

// 5. aapt: R for the app, and library R classes whose inner classes extend the app's
def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', merged.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', gen.path, '-F', new File(target, 'resources.ap_').path,
           '-A', new File(project.basedir, 'src/main/assets').path]
stagedDirs.findAll { it.exists() }.each { cmd += ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
def rFile = new File(gen, appPackage.replace('.', '/') + '/R.java')
def r = rFile.text.replaceAll(/public static final class (\w+)/, 'public static class $1')
def kinds = (r =~ /public static class (\w+)/).collect { it[1] }
def lStar = (r =~ /int ColorStateListItem_lStar = (\d+);/)
if (lStar.find() && !r.contains('int ColorStateListItem_android_lStar'))
    r = r.replace('public static class styleable {', "public static class styleable {\n        public static final int ColorStateListItem_android_lStar = ${lStar.group(1)};")
if (kinds.contains('xml') && !kinds.contains('navigation'))
    r = r.replace('public static class xml {', 'public static class navigation extends xml {}\n    public static class xml {')
rFile.setText(r, 'UTF-8')
kinds += 'navigation'
aars.collect { new File(it, 'AndroidManifest.xml') }.findAll { it.exists() }.collect { new XmlSlurper().parse(it).@package.toString() }
    .findAll { it && it != appPackage }.unique().each { pkg ->
    def f = new File(gen, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = "package $pkg;\npublic final class R {\n" + kinds.collect { "    public static class $it extends ${appPackage}.R.$it {}\n" }.join() + "}\n"
}
project.addCompileSourceRoot(gen.path)
log.info("android: ${jars.size()} jars, ${aars.size()} AARs, R for $appPackage")
new File(target, 'classpath.txt').text = project.compileClasspathElements.findAll { it != project.build.outputDirectory }.join(File.pathSeparator)
