# Stand-in for the DIA framework's make script, written for DPDev's tests and start:
# builds the DIA zip from the framework's src and lib folders, the project's include folders
# and the project's YML configuration.
# usage: make.py -i INCLUDES -o OUT.zip -r RULES -c True|False CONFIG.yml
#   INCLUDES: folders separated by ","; RULES: "prefix,replacement" pairs separated by ";"
import os
import py_compile
import sys
import tempfile
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))


def parse(argv):
    opts = {"-i": "", "-o": "dia.zip", "-r": "", "-c": "False"}
    rest = []
    i = 0
    while i < len(argv):
        if argv[i] in opts and i + 1 < len(argv):
            opts[argv[i]] = argv[i + 1]
            i += 2
        else:
            rest.append(argv[i])
            i += 1
    return [p for p in opts["-i"].split(",") if p], opts["-o"], opts["-c"] == "True", rest


def sources(folder):
    for root, dirs, files in os.walk(folder):
        dirs[:] = [d for d in dirs if d not in ("build", ".settings") and not d.startswith(".")]
        for name in files:
            if name.endswith(".py"):
                path = os.path.join(root, name)
                yield path, os.path.relpath(path, folder)


def add(zf, path, name, compile_sources, seen):
    if name in seen:
        return
    seen.add(name)
    if compile_sources:
        pyc = os.path.join(tempfile.mkdtemp(), "m.pyc")
        py_compile.compile(path, cfile=pyc, doraise=True)
        zf.write(pyc, name + "c")
    else:
        zf.write(path, name)


def main(argv):
    includes, out, compile_sources, rest = parse(argv)
    if not rest or not os.path.isfile(rest[-1]):
        sys.stderr.write("Configuration file not found: %s\n" % (rest[-1] if rest else ""))
        return 2
    os.makedirs(os.path.dirname(os.path.abspath(out)), exist_ok=True)
    seen = set()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as zf:
        for folder in [os.path.join(HERE, "src"), os.path.join(HERE, "lib")] + includes:
            for path, name in sources(folder):
                add(zf, path, name, compile_sources, seen)
        zf.write(rest[-1], "dia.yml")
    print("Created %s with %d modules" % (out, len(seen)))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
