# Launcher-Update für Windows. LauncherUpdate.restart setzt davor: $archive, $destination, $stage,
# $ready, $cancel, $hash, $version und $parentId.
$ErrorActionPreference = 'Stop'

function Fail {
    Remove-Item -LiteralPath $stage -Recurse -Force -ErrorAction SilentlyContinue
    exit 1
}

try {
    # Prüfsumme des geladenen Pakets
    if ((Get-FileHash -LiteralPath $archive -Algorithm SHA256).Hash.ToLowerInvariant() -ne $hash.ToLowerInvariant()) { Fail }

    # Entpacken und melden, dass alles bereitliegt
    Remove-Item -LiteralPath $stage -Recurse -Force -ErrorAction SilentlyContinue
    Expand-Archive -LiteralPath $archive -DestinationPath $stage -Force
    $fresh = Join-Path $stage 'Ascend'
    if (-not (Test-Path -LiteralPath (Join-Path $fresh 'Ascend.exe'))) { Fail }
    New-Item -ItemType File -Path $ready -Force | Out-Null

    # Warten, bis der alte Launcher beendet ist; ein cancel bricht ab
    while (Get-Process -Id $parentId -ErrorAction SilentlyContinue) {
        if (Test-Path -LiteralPath $cancel) { Fail }
        Start-Sleep -Milliseconds 200
    }
    if (Test-Path -LiteralPath $cancel) { Fail }

    # Tauschen: der alte Ordner bleibt, bis der neue an seinem Platz liegt. Windows gibt Dateien
    # eines eben beendeten Programms manchmal erst kurz danach frei.
    $old = "$destination.old-$version"
    Remove-Item -LiteralPath $old -Recurse -Force -ErrorAction SilentlyContinue
    $moved = $false
    for ($i = 0; $i -lt 20 -and -not $moved; $i++) {
        try { Move-Item -LiteralPath $destination -Destination $old; $moved = $true }
        catch { Start-Sleep -Milliseconds 500 }
    }
    if (-not $moved) { Fail }
    try { Move-Item -LiteralPath $fresh -Destination $destination }
    catch {
        Move-Item -LiteralPath $old -Destination $destination
        Fail
    }
    Remove-Item -LiteralPath $old -Recurse -Force -ErrorAction SilentlyContinue

    Start-Process -FilePath (Join-Path $destination 'Ascend.exe')
    Remove-Item -LiteralPath $stage -Recurse -Force -ErrorAction SilentlyContinue
} catch {
    Fail
}
