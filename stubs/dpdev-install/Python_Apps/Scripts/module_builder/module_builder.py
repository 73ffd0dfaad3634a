# Stand-in for the DPDev install folder's module builder, written for DPDev's tests and start:
# zips the Python modules an entry point needs, found under the include folders.
# usage: module_builder.py -i|-I INCLUDES -o OUT.zip -r RULES -c True|False ENTRY_POINT
#   INCLUDES: folders separated by ","; RULES: "prefix,replacement" pairs separated by ";"
import modulefinder
import os
import py_compile
import sys
import tempfile
import zipfile


def parse(argv):
    opts = {"-i": "", "-o": "out.zip", "-r": "", "-c": "False"}
    rest = []
    i = 0
    while i < len(argv):
        if argv[i] == "-I" and i + 1 < len(argv):
            opts["-i"] = argv[i + 1]
            i += 2
        elif argv[i] in opts and i + 1 < len(argv):
            opts[argv[i]] = argv[i + 1]
            i += 2
        else:
            rest.append(argv[i])
            i += 1
    includes = [p for p in opts["-i"].split(",") if p]
    rules = [r.split(",", 1) for r in opts["-r"].split(";") if "," in r]
    return includes, opts["-o"], rules, opts["-c"] == "True", rest


def archive_name(path, rules):
    # The longest matching prefix is rewritten, so a file lands where the device imports it from.
    best = None
    for prefix, replacement in rules:
        if path.startswith(prefix.rstrip(os.sep) + os.sep) and (best is None or len(prefix) > len(best[0])):
            best = (prefix, replacement)
    if best is None:
        return os.path.basename(path)
    return os.path.join(best[1], os.path.relpath(path, best[0])).lstrip(os.sep)


def write(zf, path, name, compile_sources):
    if compile_sources and path.endswith(".py"):
        pyc = os.path.join(tempfile.mkdtemp(), "m.pyc")
        try:
            py_compile.compile(path, cfile=pyc, doraise=True)
            zf.write(pyc, name + "c")
            return
        except py_compile.PyCompileError:
            pass  # Python 2 source (the device's Python): kept as source
    zf.write(path, name)


def modules_of(entry, includes):
    finder = modulefinder.ModuleFinder(path=includes + sys.path)
    try:
        finder.run_script(entry)
    except SyntaxError:
        return set([os.path.abspath(entry)])  # Python 2 source this Python can't follow
    roots = [os.path.abspath(p) for p in includes]
    files = set()
    for module in finder.modules.values():
        f = module.__file__
        if f and f.endswith(".py") and any(os.path.abspath(f).startswith(r + os.sep) for r in roots):
            files.add(os.path.abspath(f))
    return files


def main(argv):
    includes, out, rules, compile_sources, rest = parse(argv)
    if not rest:
        sys.stderr.write("No entry point given\n")
        return 2
    files = modules_of(rest[-1], includes)
    os.makedirs(os.path.dirname(os.path.abspath(out)), exist_ok=True)
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as zf:
        for f in sorted(files):
            write(zf, f, archive_name(f, rules), compile_sources)
    print("Created %s with %d modules" % (out, len(files)))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
