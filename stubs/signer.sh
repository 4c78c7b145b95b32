#!/usr/bin/env bash
# Starts com.galronor.Signer with the stand-ins on the PDF given: bash stubs/signer.sh <pdf>
# Signer reads c:\test.pdf and writes c:\test1.pdf in its working folder, target/signer.
set -euo pipefail
pdf=$(realpath "$1")
cd "$(dirname "$0")/.."
bash stubs/setup.sh
mkdir -p target/signer
cp "$pdf" 'target/signer/c:\test.pdf'
cd target/signer
bash ../../stubs/run.sh com.galronor.Signer || true
echo "c:\\test1.pdf would land in $PWD"
