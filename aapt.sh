#!/bin/bash
# Unpacks the AARs Maven resolved (their classes into target/classes) and makes R and target/resources.ap_ with aapt.
set -e
cd "$(dirname "$0")"
rm -rf target/aar target/r
mkdir -p target/aar target/classes target/r
res=(-S src/main/res) pk= n=0
for a in $(tr : ' ' < target/aars.txt); do
  d=target/aar/$((n++))
  python3 -m zipfile -e "$a" $d
  [ ! -f $d/classes.jar ] || python3 -m zipfile -e $d/classes.jar target/classes
  if [ -d $d/res ]; then
    grep -rl '<id name=' $d/res | xargs -r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
    res+=(-S $d/res)
  fi
  pk+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -J target/r --extra-packages ${pk#:} -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
