# Stand-in for the DPDev install folder's module builder, written for DPDev's tests and start:
# zips the Python modules an entry point needs, found under the include folders.
# usage: module_builder.py -I INCLUDES -o OUT.zip -r RULES -c True|False [-p PYTHON_ZIP] ENTRY_POINT
#   INCLUDES: folders separated by ","; RULES: "prefix,replacement" pairs separated by ";"
#   PYTHON_ZIP: the Python library zip of the device's firmware; its modules are on the device
#   already, and only modules found under INCLUDES go into OUT.zip. "-i" is taken for "-I".
import modulefinder
import os
import py_compile
import re
import sys
import tempfile
import warnings
import zipfile


def parse(argv):
    opts = {"-I": "", "-o": "out.zip", "-r": "", "-c": "False", "-p": ""}
    rest = []
    i = 0
    argv = ["-i" if a == "-I" else a for a in argv]  # DPDev's builders pass -I
    while i < len(argv):
        key = "-I" if argv[i] == "-i" else argv[i]
        if key in opts and i + 1 < len(argv):
            opts[key] = argv[i + 1]
            i += 2
        else:
            rest.append(argv[i])
            i += 1
    includes = [p for p in opts["-I"].split(",") if p]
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
        except py_compile.PyCompileError:
            # Source for another Python than the one running this script goes in as it is, once
            # Python 2's grammar takes it.
            check_python2(path)
            zf.write(path, name)
            return
        zf.write(pyc, name + "c")
    else:
        zf.write(path, name)


def check_python2(path):
    # Parses the source with lib2to3's Python 2 grammar (as the Python 2 stand-in translates it):
    # raises a SyntaxError naming the file and line when Python 2 would not compile it either.
    with warnings.catch_warnings():
        warnings.simplefilter("ignore")
        from lib2to3 import refactor
        from lib2to3.pgen2 import parse, tokenize
    source = open(path, errors="replace").read()
    try:
        refactor.RefactoringTool([]).refactor_string(source if source.endswith("\n") else source + "\n", path)
    except parse.ParseError as e:
        raise SyntaxError("invalid syntax", (path, e.context[1][0], e.context[1][1], None))
    except tokenize.TokenError as e:
        raise SyntaxError(e.args[0], (path, e.args[1][0], e.args[1][1], None))
    except IndentationError as e:
        raise SyntaxError(e.msg, (path, e.lineno, e.offset, None))


def scanned_modules(entry, roots):
    # For sources this Python can't parse: follows the "import" and "from" lines to files under roots.
    files, todo = set(), [entry]
    while todo:
        path = todo.pop()
        if path in files:
            continue
        files.add(path)
        for line in open(path, errors="replace"):
            m = re.match(r"\s*(?:from\s+([\w.]+)\s+import|import\s+([\w., ]+))", line)
            names = [m.group(1)] if m and m.group(1) else (m.group(2).split(",") if m else [])
            for name in names:
                parts = name.strip().split(" ")[0].split(".")
                for root in roots:
                    for f in (os.path.join(root, *parts) + ".py", os.path.join(root, *parts + ["__init__.py"])):
                        if os.path.isfile(f):
                            todo.append(os.path.abspath(f))
    return files


def modules_of(entry, includes):
    roots = [os.path.abspath(p) for p in includes]
    finder = modulefinder.ModuleFinder(path=includes + sys.path)
    try:
        finder.run_script(entry)
    except SyntaxError:
        return scanned_modules(os.path.abspath(entry), roots)
    files = set()
    for module in finder.modules.values():
        f = module.__file__
        if f and f.endswith(".py") and any(os.path.abspath(f).startswith(r + os.sep) for r in roots):
            files.add(os.path.abspath(f))
    if finder.badmodules:
        # Modules this Python can't parse are among modulefinder's bad ones: the scan finds them.
        files |= scanned_modules(os.path.abspath(entry), roots)
    return files


def main(argv):
    includes, out, rules, compile_sources, rest = parse(argv)
    if not rest:
        sys.stderr.write("No entry point given\n")
        return 2
    files = modules_of(rest[-1], includes)
    os.makedirs(os.path.dirname(os.path.abspath(out)), exist_ok=True)
    try:
        with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as zf:
            for f in sorted(files):
                # The entry point goes in at the top of the zip.
                name = os.path.basename(f) if f == os.path.abspath(rest[-1]) else archive_name(f, rules)
                write(zf, f, name, compile_sources)
    except SyntaxError as e:
        os.remove(out)
        sys.stderr.write("SyntaxError: %s (%s, line %d)\n" % (e.msg, e.filename, e.lineno))
        return 1
    print("Created %s with %d modules" % (out, len(files)))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
