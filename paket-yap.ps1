# Windows paketleme adimi.
# Derler, ajan JAR'ini bagimliliklariyla uygulama dizinine koyar ve surumu iki yere yazar:
#   <appJarDir>\surum.txt  -> LocalAgent okur, GET /status ile bildirir
#   web\indir\surum.txt    -> sunucu okur (Orchestrator.aracSurumOku)
# Kullanim: .\paket-yap.ps1 -Surum 1.6
param([Parameter(Mandatory = $true)][string]$Surum)

$ErrorActionPreference = "Stop"
Set-Location $PSScriptRoot

# Services.surumNormal ile ayni kural: 1-4 parcali noktali sayi.
if ($Surum -notmatch '^[0-9]+(\.[0-9]+){0,3}$') { throw "surum bicimi taninmadi: $Surum" }

mvn -q -B package
if ($LASTEXITCODE -ne 0) { throw "mvn package basarisiz" }

# Uygulama dizini her pakette sifirdan kurulur; eski surumun JAR'lari kalmaz.
$appJarDir = Join-Path $PSScriptRoot "dist\imzaly-agent"
if (Test-Path $appJarDir) { Remove-Item -Recurse -Force $appJarDir }
New-Item -ItemType Directory -Force -Path $appJarDir | Out-Null
Copy-Item "target\*.jar" $appJarDir
Copy-Item "target\lib\*.jar" $appJarDir

# ascii: Windows PowerShell'in UTF8 kodlamasi BOM yazar, surumNormal onu kabul etmez.
Set-Content -Path (Join-Path $appJarDir "surum.txt") -Value $Surum -Encoding ascii
New-Item -ItemType Directory -Force -Path "web\indir" | Out-Null
Set-Content -Path "web\indir\surum.txt" -Value $Surum -Encoding ascii

Write-Host "paket hazir: $appJarDir  (surum $Surum)"
Write-Host "baslatma: java -cp `"$appJarDir\*`" LocalAgent"
